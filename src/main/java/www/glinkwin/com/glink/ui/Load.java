/*
 * Splash screen that picks a background image from the app type or the locale's country, prepares
 * the global file paths, disconnects the device's access point, and notes whether a stored
 * "urltoip" value exists. After a 500 ms delay the nested runnable opens PasswdLogin and closes
 * this screen. The remaining methods are standalone helpers for walking a directory, resolving a
 * host name and copying an asset to storage.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.AppConfig;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.LinearLayout;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.Login.PasswdLogin;
import www.glinkwin.com.glink.usrmgr.GlobalValue;
import www.glinkwin.com.glink.usrmgr.WifiMgr;

public class Load extends Activity {

	private LinearLayout load;
	Handler handler;
	Boolean ipok = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_vsafe_load);
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
		load = (LinearLayout) findViewById(R.id.load);
		// The clean build always gets the same image; every other build chooses by country code
		// alone, so a locale such as zh_TW (country "TW") falls through to the English image.
		if (AppConfig.type == AppConfig.SDJ_CLEAN) {
			load.setBackgroundResource(R.drawable.load_clean); // 设置Activity的背景

		} else {
			// 根据语言切换
			if (this.getResources().getConfiguration().locale.getCountry()
					.equals("CN")) {
				load.setBackgroundResource(R.drawable.cc_imass); // 设置Activity的背景
			} else if (this.getResources().getConfiguration().locale
					.getCountry().equals("DE")) {
				load.setBackgroundResource(R.drawable.imass_load_de);
			} else if (this.getResources().getConfiguration().locale
					.getCountry().equals("ES")) {
				load.setBackgroundResource(R.drawable.imass_load_es);
			} else if (this.getResources().getConfiguration().locale
					.getCountry().equals("FR")) {
				load.setBackgroundResource(R.drawable.imass_load_fr);
			} else if (this.getResources().getConfiguration().locale
					.getCountry().equals("IT")) {
				load.setBackgroundResource(R.drawable.imass_load_it);
			} else {
				load.setBackgroundResource(R.drawable.cc_imass_english); // 设置Activity的背景
			}
		}

		FilePathManager.getInstance();
		// Both calls come before anything else here that touches file paths, since the path
		// getters rely on this initialised root.
		FilePathManager.initGlobalPath("SmartDoorBH");

		WifiMgr.disconnectAP(this);
		ipok = false;

		// Any stored value counts as valid; its content is not checked here.
		if (GlobalValue.Read(getBaseContext(), "urltoip") != null) // 如果记录的ip有效
			ipok = true;

		handler = new Handler();
		// The delayed post keeps the splash image visible for about half a second before the login
		// screen replaces it.
		handler.postDelayed(new splashhandler(), 500);
	}
	
	/**
	 * Recursively logs every entry under SDpath and descends into each subdirectory. It returns -1
	 * only when the top path does not exist, otherwise 0; results of the nested calls are ignored.
	 */
	public int findPath(String SDpath) { 
		File f = new File(SDpath); 		       
		if (! f.exists() ) 
		return -1;    
		File[] files=f.listFiles(); 
		for(int i=0;i<files.length;i++) 
		{ 
		       Log.e(">>>", files[i].getAbsolutePath()); 
		       if(files[i].isDirectory()) 
		       { 		                
		         findPath(files[i].getAbsolutePath()+"/"); 
		       } 
		} 
		return 0; 		 
	} 

	/**
	 * Resolves a host name to its textual address, returning null instead of throwing when the
	 * name cannot be resolved.
	 */
	public String GetInetAddress(String host) {
		String IPAddress = "";
		InetAddress address = null;
		try {
			address = java.net.InetAddress.getByName(host);
			IPAddress = address.getHostAddress();
		} catch (UnknownHostException e) {
			return null;
		}
		return IPAddress;
	}

	class splashhandler implements Runnable {
		public void run() {
			Intent in = new Intent(Load.this, PasswdLogin.class);
			startActivity(in);
			// Finishing removes the splash from the back stack, so pressing Back on the login
			// screen does not return here.
			Load.this.finish();
			return;
		}
	}

	/**
	 * Streams an asset into a file in 1 KB chunks and reports true only if every step succeeded.
	 * Any exception sets the result to false and is only logged.
	 */
	private boolean copyFile(String assetFile, String newPath) {
        AssetManager assetMgr = getAssets();
        InputStream in = null;
        OutputStream out = null;
        String strNewFileName = null;
        boolean bCopyed = true;
        try {
            Log.i("tag", "copyFile() " + assetFile);
            in = assetMgr.open(assetFile);

            // 注意修改文件名
            strNewFileName = newPath + assetFile;

            out = new FileOutputStream(strNewFileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } catch (Exception e) {
            bCopyed = false;
            Log.e("tag", "Exception in copyFile() of " + strNewFileName);
            Log.e("tag", "Exception in copyFile() " + e.toString());
        }

        return bCopyed;
    }
}
