/*
 * Static helpers that move the phone's Wi-Fi between the user's network and device access points
 * recognised by wifiAPFilter. apConnect saves the current network id in the static oldnetworkid,
 * then joins the named AP as an open network. apDisconnect later deletes that AP's saved configs
 * and re-enables the remembered network, so the two are meant to be called in that order.
 * setWifiSSID and getWifiSSID store and read the last non-device SSID and BSSID through
 * GlobalValue. From API 17 the stored SSID form is quoted, so names are quoted before matching
 * saved configs and unquoted before filtering or comparing.
 */
package www.glinkwin.com.glink.usrmgr;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.List;
import java.util.Map;

public class WifiMgr
{
	private static final String TAG = "WifiMgr";
	// Cipher types used when building a Wi-Fi configuration
    private static final int WIFICIPHER_NOPASS = 0;
    private static final int WIFICIPHER_WEP = 1;
    private static final int WIFICIPHER_WPA = 2;

	/**
	 * True when the running app is marked debuggable; any exception while reading the flags yields
	 * false.
	 */
	private static boolean isDebugVersion(Context context) {
		try {
			return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

    /**
	 * Checks whether the given SSID belongs to one of the camera/door access points.
	 */
	public static boolean wifiAPFilter(String wifiapstring){
    	// Names shorter than 8 characters are rejected, which also keeps substring(0,8) below in
    	// range; a null name throws.
    	if (wifiapstring.length() < 8)
    		return false;
    	// "SmartDoor" may appear anywhere, but the other prefixes only count inside the first 8
    	// characters. For example "xx1MA-123" gives "xx1MA-12", which contains "1MA-". "1MASS-"
    	// needs its own check because it does not contain "1MA-".
    	int index = wifiapstring.indexOf("SmartDoor");
    	if (index >= 0)
    		return true;
    	index = wifiapstring.substring(0,8).indexOf("1MA-");
    	if (index >= 0)
    		return true;
    	index = wifiapstring.substring(0,8).indexOf("IMA-");
    	if (index >= 0)
			return true;
    	index = wifiapstring.substring(0,8).indexOf("1MASS-");
    	if (index >= 0)
    		return true;
    	index = wifiapstring.substring(0,8).indexOf("IMASS-");
    	if (index >= 0)
    		return true;
		return false;
	}


	/**
	 * Removes every saved configuration whose SSID matches, then persists the change. The name is
	 * compared in stored form, so on API 17+ "IMA-1" becomes "\"IMA-1\"" first.
	 */
	public static void deleteAllConfig(Context ctx, String ssid) {
		WifiManager mWifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		if (isDoubleQuotation()) {
			ssid = "\"" + ssid + "\"";
		}
		List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();

		for (WifiConfiguration wifiConfiguration : configuredNetworks) {
			if (wifiConfiguration.SSID.equals(ssid)) {
				int networkId = wifiConfiguration.networkId;
				mWifiManager.removeNetwork(networkId);
			}
		}
		mWifiManager.saveConfiguration();
	}

	/**
	 * Returns the first saved configuration whose SSID equals ssid exactly, or null when there are
	 * none. Callers must pass the already-quoted form.
	 */
	private static WifiConfiguration isExist(WifiManager mWifiManager, String ssid) {
        List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
        if (existingConfigs == null)
            return null;
        for (WifiConfiguration existingConfig : existingConfigs) {
            if (existingConfig.SSID.equals(ssid)) {
                return existingConfig;
            }
        }
        return null;
    }


	/**
	 * Strips one pair of surrounding quotes when the first character is a quote, then compares
	 * exactly. For example "\"IMA-1\"" and "IMA-1" are equal. An empty string throws on charAt(0).
	 */
	public static boolean ssidIsEqu(String ssid1, String ssid2)
	{
		if (ssid1.charAt(0) == '\"')
		{
			ssid1 = ssid1.substring(1, ssid1.length() - 1);
		}
		if (ssid2.charAt(0) == '\"')
		{
			ssid2 = ssid2.substring(1, ssid2.length() - 1);
		}
		if (0 == ssid2.compareTo(ssid1))
		{
			return true;
		}
		else
		{
			return false; 
		}
	}
	
	/**
	 * Leaves the current network only when it is a device AP, going through apDisconnect so the
	 * remembered network is restored. Any exception is swallowed.
	 */
	public static void disconnectAP(Context context)
	{
		try
		{
			@SuppressWarnings("static-access")
			WifiManager wm = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
			if (wm.isWifiEnabled())
			{
				WifiInfo wi = wm.getConnectionInfo();
				String ssid = wi.getSSID().toString();
				// The name is unquoted here because deleteAllConfig adds the quotes again; passing
				// it quoted would give "\"\"IMA-1\"\"" and match nothing.
				if (ssid.charAt(0) == '\"')
				{
					ssid = ssid.substring(1, ssid.length() - 1);
				}
				if (wifiAPFilter(ssid))
				{
					apDisconnect(context, ssid);
				}
			}
		}catch(Exception ee)
		{

		}
	}

	/**
	 * Records the current network as the user's own network unless it is a device AP, so
	 * getWifiSSID can return it later.
	 */
	public static void setWifiSSID(Context ctx)
	{
		@SuppressWarnings("static-access")
		WifiManager wm = (WifiManager) ctx.getSystemService(ctx.WIFI_SERVICE);

		WifiInfo wi = wm.getConnectionInfo();
		String ssid = wi.getSSID().toString();
		// These sentinels come back when no SSID is known; returning here keeps the previously
		// saved values.
		if (ssid.equals("<unknown ssid>") || ssid.equals("0x"))
		{
			return;
		}
		if (ssid.charAt(0) == '\"')
		{
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		if (!wifiAPFilter(ssid))
		{
			GlobalValue.Write(ctx, "wifissid", ssid);
			GlobalValue.Write(ctx, "wifibssid", wi.getBSSID());
		}
	}

	/**
	 * Fills the keys "ssid" and "bssid" and returns true only when the saved SSID has at least two
	 * characters. The bssid entry may be null.
	 */
	public static boolean getWifiSSID(Context ctx, Map<String, String> map)
	{
		String ssid = GlobalValue.Read(ctx, "wifissid");
		String bssid = GlobalValue.Read(ctx, "wifibssid");
		if (ssid!=null && ssid.length() > 1)
		{
			map.put("ssid", ssid);
			map.put("bssid", bssid);
			return true;
		}
		return false;
	}


	/**
	 * Unlike disconnectAP, this only drops the link: saved configurations and oldnetworkid are
	 * left as they are. The quoted SSID is filtered directly, and a leading quote still fits
	 * within the 8-character prefix window.
	 */
	public static void disconnectWifiAP(Context context)
	{
		try{
			@SuppressWarnings("static-access")
			WifiManager wm = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
			if (wm.isWifiEnabled())
			{
				WifiInfo wi = wm.getConnectionInfo();
				String ssid = wi.getSSID().toString();
				if (wifiAPFilter(ssid))
					wm.disconnect();
			}
		}catch (Exception ee)
		{

		}
	}

	
	public static Boolean isApConnect(Context context)
	{
		String ssid = currentConnection(context).getSSID();

		return wifiAPFilter(ssid);
	}
	
    public static WifiInfo currentConnection(Context context)
    {
    	@SuppressWarnings("static-access")
    	WifiManager wm = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
    	
    	return wm.getConnectionInfo();
    }

    /**
     * True only when the connected SSID matches ssid, ignoring quotes, and the IPv4 address from
     * getIpAddress has every bit of 0x8a8c0 set.
     */
    public static boolean apIsUp(Context context, String ssid)
    {
		@SuppressWarnings("static-access")
		WifiManager wm = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
		
		WifiInfo wi = wm.getConnectionInfo();
		String currentssid = wi.getSSID();
		if (currentssid != null && ssidIsEqu(ssid, currentssid))
		{
			int ip = wi.getIpAddress();
			if((ip & 0x8a8c0) == 0x8a8c0)
			{
				return true;
			}
			else
			{
				return false;
			}

		}
		else
		{
			return false;
		}
    }

	/**
	 * Builds a new configuration for ssid. Any saved configuration with the same quoted SSID is
	 * removed first, so the later addNetwork leaves a single entry for that name.
	 */
	private static WifiConfiguration createWifiConfig(Context ctx, String ssid,
	                                                  String password, int type)
	{
		WifiManager mWifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();

		// From Android 4.2 on the SSID has to be wrapped in quotes
		if (isDoubleQuotation()) {
			ssid = "\"" + ssid + "\"";
		}
		config.SSID = ssid;

		WifiConfiguration wifiConfig = isExist(mWifiManager, ssid);
		if (wifiConfig != null){
			mWifiManager.removeNetwork(wifiConfig.networkId);
			mWifiManager.saveConfiguration();
		}
		// Only NOPASS is used by apConnect. The WEP and WPA branches wrap the password in quotes,
		// the form WifiConfiguration expects for a text passphrase, and mark the SSID hidden.
		if (type == WIFICIPHER_NOPASS)
		{
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (type == WIFICIPHER_WEP)
		{
			config.hiddenSSID = true;
			config.wepKeys[0] = "\"" + password + "\"";
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
		} else if (type == WIFICIPHER_WPA)
		{
			config.preSharedKey = "\"" + password + "\"";
			config.hiddenSSID = true;
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.status = WifiConfiguration.Status.ENABLED;
		}

		return config;
	}

	/**
	 * Disables and drops the current link, deletes all saved configs for ssid, and then either
	 * re-enables the network remembered by apConnect or asks Wi-Fi to reconnect. Errors are
	 * swallowed.
	 */
	public static void apDisconnect(Context ctx, String ssid)
	{
		try{
			@SuppressWarnings("static-access")
			WifiManager wm = (WifiManager) ctx.getSystemService(ctx.WIFI_SERVICE);

			WifiInfo wi = wm.getConnectionInfo();

			if (wi != null){
				int netId = wi.getNetworkId();
				if (netId != -1) {
					wm.disableNetwork(netId);
					wm.disconnect();
				}
			}
			deleteAllConfig(ctx, ssid);
			int oldnetworkid = getOldWifiNetworkId();
			if (oldnetworkid != -1){
				// Passing true disables the other configured networks, so the phone does not drift
				// back to the device AP.
				wm.enableNetwork(oldnetworkid, true);
			}else {
				if (wm.isWifiEnabled()){
					wm.reconnect();
				}
			}
		}catch(Exception ee) {
		}
	}
	/**
	 * API 17 (JELLY_BEAN_MR1) and above store SSIDs wrapped in double quotes.
	 */
	private static boolean isDoubleQuotation() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	public static void enableWifi(Context ctx){
		@SuppressWarnings("static-access")
		WifiManager wm = (WifiManager) ctx.getSystemService(ctx.WIFI_SERVICE);
		if (!wm.isWifiEnabled()) {
			wm.setWifiEnabled(true);
		}
	}
	/**
	 * Network id that was active before the last apConnect, or -1 for none. It is static, so it is
	 * shared by every caller in the process, and apDisconnect reads it without resetting it.
	 */
	private static int oldnetworkid = -1;
	public static int getOldWifiNetworkId(){
		return oldnetworkid;
	}
	/**
	 * Turns Wi-Fi on if needed and remembers and disables the current network. It then adds an
	 * open configuration for ssid and enables it with the others disabled. It returns false when
	 * addNetwork rejects the configuration.
	 */
	public static boolean apConnect(Context ctx, String ssid) {
		@SuppressWarnings("static-access")
		WifiManager wm = (WifiManager) ctx.getSystemService(ctx.WIFI_SERVICE);
		if (!wm.isWifiEnabled()) {
			wm.setWifiEnabled(true);
		}
		// Reset first, so a call made while not connected cannot leave a stale id for apDisconnect
		// to restore.
		oldnetworkid = -1;
		WifiInfo wi = wm.getConnectionInfo();
		if (wi!=null) {
			int oldnetid = wi.getNetworkId();
			if (oldnetid != -1) {
				wm.disableNetwork(oldnetid);
				wm.disconnect();
				oldnetworkid = oldnetid;
			}
		}
		String password = "";
		int netId = wm.addNetwork(createWifiConfig(ctx, ssid, password, WIFICIPHER_NOPASS));
		if (netId != -1) {
			wm.enableNetwork(netId, true);
			return true;
		}else {
			return false;
		}
	}

	public static List<ScanResult> wifiScan(Context ctx){
		@SuppressWarnings("static-access")
		WifiManager wm = (WifiManager) ctx.getSystemService(ctx.WIFI_SERVICE);
		wm.startScan();
		return null;
	}

	/**
	 * False when there is no connectivity service or no active network; otherwise it reports
	 * whether the active network is available.
	 */
	public static boolean isNetworkAvailable(Context context){
		ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mgr == null){
			return false;
		}
		NetworkInfo netinfo = mgr.getActiveNetworkInfo();
		if (netinfo == null){
			return false;
		}
		if (netinfo.isAvailable()){
			return true;
		}else {
			return false;
		}
	}


	/**
	 * Requests a Wi-Fi network with internet capability. It returns early below API 21, where
	 * NetworkRequest does not exist.
	 */
	public static void bindWifiNetwork(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			return;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkRequest quest = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();

		manager.requestNetwork(quest, new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
			}
		});

	}

	public interface OnPermissionCallbackListener {

		/**
		 * Called when all permissions were granted.
		 */
		void onGranted();

		/**
		 * Called with the permissions that were denied.
		 */
		void onDenied(List<String> permission);
	}
}
