/*
 * Screen for adding a device, either by picking a Wi-Fi network or by typing a CID. While the
 * activity is started, a background thread keeps starting Wi-Fi scans and waits up to about two
 * seconds for the scan-results broadcast. It then posts each network that passes WifiMgr's filter
 * to a main-thread handler, which adds networks with unseen BSSIDs to the list and opens the setup
 * screen for the first entry. The shared run flag ties these steps together: onStart sets it, and
 * onStop or picking a device clears it, which ends the loop. A result returned by any activity
 * this screen started closes it.
 */
package www.glinkwin.com.glink.BindDevice;

import ObveRa.AppConfig;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.usrmgr.UsrMgr;
import www.glinkwin.com.glink.usrmgr.WifiMgr;

public class Device_add extends Activity implements
        View.OnClickListener {
    private TextView tv_back;
    private TextView tv_cancel;
    private TextView tv_save;
    private TextView tv_savepwd;
    private TextView tv_setpicpwd;
    private TextView tv_cancelpwd;
    private Context mctx;
    private ImageView img_fresh;
    private PopupWindow mpop;
    private ImageView img_scan;

    /**
     * Form values read when the save button is clicked; strcid is kept uppercased.
     */
    String strcid;
    String strpwd;
    String devicename;

    private EditText edit_cid;
    private EditText edit_pwd;
    private EditText edit_name;

    /**
     * Read by the scan thread and the main thread. While it is true the scan loop repeats, and
     * each newly added network opens the setup screen.
     */
    private boolean run;
    private ListView mListView;
    private MyAdapter adapter;

    private WiFiScanReceiver scanReceiver;
    private List<String> allItems;
    private ArrayAdapter<String> wifiadapter;
    private List<String> allItemsBSSID;
    /**
     * Set by WiFiScanReceiver and cleared at the start of each wifiScan, which polls it to end its
     * wait early.
     */
    private boolean isScanOK = false;


    /**
     * Request code for the permission request; onRequestPermissionsResult ignores the outcome.
     */
    private static final int WIFI_SCAN_PERMISSION_CODE = 1;

    /**
     * Dialog whose Settings button opens this app's details page in system settings; Cancel only
     * closes it.
     */
    private void AskForPermission(){
        AlertDialog.Builder b = new AlertDialog.Builder(this);//定义一个弹出框对象
        b.setTitle("Need Permission!");
        b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        b.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        b.create().show();
    }

    /**
     * 强制帮用户打开GPS
     * @param context
     */
    public static final void openGPS(Context context) {
        Intent GPSIntent = new Intent();
        GPSIntent.setClassName("com.android.settings",
                "com.android.settings.widget.SettingsAppWidgetProvider");
        GPSIntent.addCategory("android.intent.category.ALTERNATIVE");
        GPSIntent.setData(Uri.parse("custom:3"));
        try {
            PendingIntent.getBroadcast(context, 0, GPSIntent, 0).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
    /**
     * Created in onCreate on the main thread, so messages sent from the scan thread are handled on
     * the UI thread by messageProcess.
     */
    Handler handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_add);

        // 设置颜色
        WindowStyleUtils.setWindowStyle(this,false, AppConfig.titleColor);

        // On API 23 and later, asks for location and Wi-Fi permissions at runtime. If the GPS
        // provider is off, a dialog leads to location settings, started with request code 0;
        // returning from there reaches onActivityResult, which closes this screen.
        if(Build.VERSION.SDK_INT>=23) {
            LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            int i=ContextCompat.checkSelfPermission(this, "android.permission-group.LOCATION") ;
            //判断WIFI扫描的权限
            if (i != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Device_add.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_WIFI_STATE,Manifest.permission.CHANGE_WIFI_STATE},WIFI_SCAN_PERMISSION_CODE);
                if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    //提示用户开启GPS
                    AlertDialog.Builder alert = new AlertDialog.Builder(Device_add.this);
                    alert.setMessage("Please Open GPS");
                    alert.setPositiveButton("OK",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //转入GPS设置界面
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent,0);
                        }
                    });
                    alert.create().show();
                }
            }
        }

        initView();

        RelativeLayout titleView = (RelativeLayout) this.findViewById(R.id.layoutTitle);
        titleView.setBackgroundColor(Color.parseColor(AppConfig.titleColor));

        handler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };

        // Created here, registered in onStart and unregistered in onStop, so scan broadcasts
        // arrive only while the screen is started.
        scanReceiver = new WiFiScanReceiver();

        // onStart uses mctx, and onStart always runs after onCreate.
        mctx = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // If registration fails, the error is ignored and the scan thread still starts; each
            // wait then runs its full two seconds.
            mctx.registerReceiver(scanReceiver, new IntentFilter(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }catch(Exception e){

        }
        // Each cycle waits at most about 2 s for results and then sleeps 1 s, so a network appears
        // within about 3 s. The loop ends at the next check after run is cleared.
        new Thread(){
            public void run(){
                run = true;
                WifiMgr.enableWifi(mctx);
                while(run){
                    wifiScan();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Runs on the main thread. 136 adds the network it carries (a Device) to the list and, while
     * the scan runs, opens the first list entry, not necessarily the one just added.
     */
    private void messageProcess(Message msg){
        msg.getData();
        switch (msg.what){
            // 119 only hides the hint and redraws the list, without adding anything.
            case 119:
                View txtHint = findViewById(R.id.scanHint);
                txtHint.setVisibility(View.INVISIBLE);
                adapter.notifyDataSetChanged();
                break;
            case 136:
                Device dev = (Device) msg.obj;
                if (!adapter.addDevice(dev.conName, dev.bssid, dev.type))
                    break;
                txtHint = findViewById(R.id.scanHint);
                txtHint.setVisibility(View.INVISIBLE);
                adapter.notifyDataSetChanged();
                if (run)
                    deviceButtonAction(0);
                break;
            // Sent by wifiScan when the scan results cannot be read.
            case 10057608:
                Toast.makeText(this, getString(R.string.str_please_open_gps), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onStop(){
        try {
            mctx.unregisterReceiver(scanReceiver);
        }catch(Exception e){

        }
        // Clearing run stops the scan thread after its current cycle.
        run = false;
        super.onStop();
        Log.e("pause", "exit");
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * 初始化页面
     */
    private void initView() {
        tv_back = (TextView) findViewById(R.id.back);
        tv_back.setOnClickListener(this);
        tv_save = (TextView) findViewById(R.id.device_save);
        tv_save.setOnClickListener(this);

        edit_cid = (EditText) findViewById(R.id.edit_cid);
        edit_pwd = (EditText) findViewById(R.id.edit_pwd);
        edit_name = (EditText) findViewById(R.id.edit_name);
        img_fresh = (ImageView) findViewById(R.id.image_fresh);

        mListView = (ListView)findViewById(R.id.scanListView);

        adapter = new MyAdapter(this);
        mListView.setAdapter(adapter);


    }

    /**
     * Runs on the scan thread. It starts a scan, then checks isScanOK every 100 ms up to 20 times,
     * about 2 s. It goes on even if no broadcast arrived and reads whatever results the system
     * holds.
     */
    private void wifiScan(){
        int IntervalCount;
        WifiMgr.wifiScan(this);
        isScanOK = false;


        for(IntervalCount = 0;IntervalCount < 20 && !isScanOK; IntervalCount ++)
        {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        WifiMgr.setWifiSSID(this);

        WifiManager wifi;
        List<ScanResult> results;
        try {
            wifi = (WifiManager) mctx.getSystemService(Context.WIFI_SERVICE);
            results = wifi.getScanResults();
        }catch (Exception e){
            handler.sendEmptyMessage(10057608);
            return;
        }

        // An entry that throws is skipped and the loop continues. 136 is sent for each network that
        // passes the filter; the list itself changes only on the main thread, where it is shown.
        for(int i = 0; i < results.size();i++){
            try {
                String ssid = results.get(i).SSID;
                Log.e("wifi scan now","ssid:" + ssid);
                if (WifiMgr.wifiAPFilter(ssid)) {
                    Message msg = Message.obtain();
                    msg.what = 136;
                    msg.obj = new Device(Device.AP_DEV, ssid, results.get(i).BSSID);
                    handler.sendMessage(msg);
                }
            }catch (Exception e){

            }
        }

        // The network the phone is connected to is offered too. addDevice drops it if a scanned
        // entry has the same BSSID. Any failure, such as no current connection, is ignored.
        try {
            WifiInfo info = WifiMgr.currentConnection(this);
            if (WifiMgr.wifiAPFilter(info.getSSID())){
                Message msg = Message.obtain();
                msg.what = 136;
                msg.obj = new Device(Device.AP_DEV, info.getSSID(), info.getBSSID());
                handler.sendMessage(msg);
            }
        }catch(Exception e){

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.device_save:
                strpwd = edit_pwd.getText().toString();
                strcid = edit_cid.getText().toString();
                devicename = edit_name.getText().toString();

                // The CID is uppercased before it is checked and saved.
                strcid = strcid.toUpperCase();

                // Checks run in order: CID exactly 16 characters, password at least 5, name not
                // empty. The first failure shows a toast and keeps the screen open; for example
                // "ab12" fails the CID length check.
                if (strcid.length() != 16) {
                    Toast.makeText(this, getString(R.string.str_cid_lens_err),
                            Toast.LENGTH_LONG).show();
                } else if (strpwd.length() < 5) {
                    Toast.makeText(this, getString(R.string.str_userpwd_lens_err),
                            Toast.LENGTH_LONG).show();
                } else if (devicename.length() < 1) {
                    Toast.makeText(this, getString(R.string.str_devicename_null),
                            Toast.LENGTH_LONG).show();
                } else {
                    strcid = strcid.substring(0,16);
                    // The screen closes after SaveDecice whatever the login or bind result.
                    SaveDecice(devicename, strcid, strpwd);
                    finish();
                }

                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    /**
     * 记录绑定设置
     * @param name
     * @param cid
     * @param pwd
     */
    private void SaveDecice(String name, String cid, String pwd) {
        cid = cid.substring(0, 16);

        if (SSUDPClientGroup.containsCID(cid)) {
            Toast.makeText(this, getString(R.string.str_cid_exist),
                    Toast.LENGTH_LONG).show();
        }

        UsrMgr mUsr = UsrMgr.getInstance(this);
        if(mUsr.Login() == 0){
            if(mUsr.BindDevice(cid,name,pwd) == 0) {
                DataBase.getInstance().addDevice(this, cid, name, pwd);
            }
        }
    }

    /**
     * Any scan-results broadcast counts as done; the intent's contents are not read.
     */
    protected class WiFiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isScanOK = true;
        }
    }

    /**
     * List of scanned networks, one button per entry labelled with its name. arr is changed only
     * on the main thread, through messageProcess.
     */
    private class MyAdapter extends BaseAdapter {
        public ArrayList<Device> arr;
        private LayoutInflater inflater;
        private Context context;

        public MyAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            arr = new ArrayList();
        }

        /**
         * Removes only the first entry whose name matches; nothing happens if none match.
         */
        public void deleteDevice(String name){
            for (int i=0;i<arr.size();i++){
                if (arr.get(i).conName.equals(name)){
                    arr.remove(i);
                    break;
                }
            }
        }

        /**
         * Uniqueness is by BSSID, not name. Returns true only when a new entry was appended, which
         * is what lets the 136 message open it.
         */
        public boolean addDevice(String name,String bssid,int type){
            boolean addFlg = false;
            boolean addOK = true;
            for (int i=0;i<arr.size();i++){
                if (arr.get(i).bssid.equals(bssid)){
                    addOK = false;
                }
            }
            if (addOK){
                arr.add(new Device(type,name,bssid));
                addFlg = true;
            }
            return addFlg;
        }
        public int getCount() {
            return arr.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are reused. The click listener is set again on each bind, so a reused row opens the
         * entry at its current position.
         */
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.ble_add_list, null);
            }
            Button button = (Button) convertView.findViewById(R.id.add_cid);
            button.setText(arr.get(position).conName);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deviceButtonAction(position);
                }
            });
            return convertView;
        }
    }

    /**
     * Stops the scan loop, passes the chosen network to the setup screen through the static
     * Param.dev, and starts Device_ble_add with request 128. Its return closes this screen.
     */
    private void  deviceButtonAction(final int position){
        run = false;
        Param.dev = adapter.arr.get(position);
        Intent intent = new Intent(Device_add.this,Device_ble_add.class);
        startActivityForResult(intent,128);
    }


    /**
     * Shows the add_help layout in a focusable popup, centred on the screen, that closes on an
     * outside touch.
     */
    private void ShowLoginType() {
        LayoutInflater layoutInflater = LayoutInflater.from(getBaseContext());
        View view = layoutInflater.inflate(R.layout.add_help, null, true);
        mpop = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        mpop.setContentView(view);
        mpop.setFocusable(true);
        mpop.setOutsideTouchable(true);
        mpop.setBackgroundDrawable(new BitmapDrawable());
        mpop.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * One list entry: a type code, the network name and its BSSID. The scan only creates AP_DEV
     * entries.
     */
    public class Device{
        public static final int BLE_DEV = 1;
        public static final int AP_DEV = 2;
        public static final int NET_DEV = 3;
        String conName;
        String bssid;
        int type;
        public Device(int type,String name,String bssid){
            this.type = type;
            this.conName = name;
            this.bssid = bssid;
        }
    }
}
