/*
 * Static fields pass the bind input from Device_ble_add to Device_bind_now, which also stores cid
 * and usrpwd here.
 */
package www.glinkwin.com.glink.BindDevice;

public class Param
{

	public static Device_add.Device dev = null;
	public static String cid;
	public static String devName;
	public static String ssid;
	public static String psk;
	public static String usrpwd;
	/**
	 * Six raw bytes produced by Device_ble_add.getBSSID.
	 */
	public static byte[] bssid;
	public static String mac_bssid;
}
