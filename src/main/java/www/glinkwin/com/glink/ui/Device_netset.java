/*
 * Activity that reads a device's network configuration through DeviceConfig, lets the user edit
 * the CID, password, Wi-Fi SSID and Wi-Fi password, and writes the configuration back.
 * DeviceConfig reports its results to a Handler: MSG_GET_CONFIG fills the fields and
 * MSG_SET_CONFIG closes the screen. A spinner of scanned networks copies the chosen SSID into the
 * SSID field. The matching BSSID, kept in a list parallel to the names, is parsed into six bytes
 * for the write. Once modifyConfig accepts the input, setConfig is issued and the device is added
 * to the local database unless its CID is already known.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.AppConfig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.SDJ.SmartDoorMainActivity;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

public class Device_netset extends Activity implements View.OnClickListener {

    private TextView tv_back, tv_save;
    private EditText edit_cid, edit_pwd, edit_ssid, edit_wifipwd;
    private ImageView img_fresh;
    /**
     * Created in initView with the activity's Handler, and destroyed in onStop.
     */
    DeviceConfig deviceConfig;
    private Spinner wifiList;
    private WifiManager wifiManager;
    private ArrayAdapter<String> adapter;
    private List<String> allItems;
    /**
     * Parallel to allItems: entry ix is the BSSID of the network named at allItems entry ix.
     */
    private List<String> allItemsBSSID;
    /**
     * Skips the first onItemSelected callback, which the spinner fires for its initial selection,
     * so edit_ssid is not filled with the "Wi-Fi" label at startup.
     */
    private boolean firstNoSelect = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_netset);

        WindowStyleUtils.setWindowStyle(Device_netset.this, false, AppConfig.titleColor);
        ((RelativeLayout) findViewById(R.id.layoutTitle)).setBackgroundColor(Color.parseColor(AppConfig.titleColor));

        initView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases DeviceConfig when the activity stops.
        deviceConfig.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initWifiList() {
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            // Turns Wi-Fi on if it is off, so a scan can run.
            wifiManager.setWifiEnabled(true);
        }

        wifiManager.startScan();
        // startScan is asynchronous, so this reads the results of the last completed scan. The
        // list can be empty right after Wi-Fi is enabled.
        List<ScanResult> scanResults = wifiManager.getScanResults();
        allItems = new ArrayList<>();
        allItemsBSSID = new ArrayList<>();
        // Index 0 pairs the "Wi-Fi" label with a fixed BSSID, which keeps both lists aligned by
        // index with the spinner positions.
        allItems.add("Wi-Fi");
        allItemsBSSID.add("88:88:88:88:88:88");
        for( int ix=0; ix<scanResults.size(); ix++ ){
            allItems.add(scanResults.get(ix).SSID);
            allItemsBSSID.add(scanResults.get(ix).BSSID);
        }
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, allItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        wifiList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Finds the first network named strSSID and parses its colon-separated hex BSSID into six
     * bytes, two characters per byte. Digits subtract '0' and lowercase letters subtract 'W' (87),
     * so 'a' becomes 10. Example: "a1:..." gives 10<<4 | 1 = 0xA1 in byte 0. A group with a single
     * character before ':' keeps just that value. If no name matches, the new array is returned
     * untouched.
     */
    private byte[] getBSSID(String strSSID){
        byte [] bssid = new byte[6];
        int indexOfArray = 0;
        byte [] strBSSID;

        for( int ix=0; ix<allItems.size(); ix++ ){
            if( allItems.get(ix).equals(strSSID) ){
                strBSSID = allItemsBSSID.get(ix).getBytes();

                for( int iy=0; iy<strBSSID.length; iy++) {
                    if( strBSSID[iy] == ':') continue;

                    if( strBSSID[iy] <= '9' ) strBSSID[iy] -= '0';
                    if( strBSSID[iy] > '9' ) strBSSID[iy] -= 'W';

                    // The iy++ here consumes the high nibble so that the next check reads the low
                    // one. The loop's own increment then lands on the ':'.
                    bssid[indexOfArray] = strBSSID[iy++];
                    if( iy >= strBSSID.length ) break;

                    if( strBSSID[iy] == ':') {
                        indexOfArray+=1;
                        // Stops after six bytes, even if the string has more groups.
                        if( indexOfArray == 6 ) break;
                        continue;
                    }
                    if( strBSSID[iy] <= '9' ) strBSSID[iy] -= '0';
                    if( strBSSID[iy] > '9' ) strBSSID[iy] -= 'W';

                    bssid[indexOfArray]<<=4;
                    bssid[indexOfArray]|= (strBSSID[iy] & 0xf);

                    indexOfArray+=1;
                    if( indexOfArray == 6 ) break;
                }
                break;
            }
        }

        return bssid;
    }

    private void initView(){
        wifiList = (Spinner) findViewById(R.id.edit_ssidlist);
        tv_back = (TextView) findViewById(R.id.back);
        tv_save = (TextView) findViewById(R.id.device_save);
        edit_ssid= (EditText) findViewById(R.id.edit_ssid);
        edit_wifipwd = (EditText) findViewById(R.id.edit_wifipwd);
        edit_cid = (EditText) findViewById(R.id.edit_cid);
        edit_pwd = (EditText) findViewById(R.id.edit_pwd);
        img_fresh = (ImageView) findViewById(R.id.image_fresh);
        edit_wifipwd.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        edit_cid.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        edit_pwd.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        edit_ssid.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        tv_back.setOnClickListener(this);
        tv_save.setOnClickListener(this);

        firstNoSelect = true;
        wifiList.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if( firstNoSelect ){
                    firstNoSelect = false;
                } else {
                    edit_ssid.setText(allItems.get(position).toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };

        // DeviceConfig posts its results to this handler, which was created on the main thread,
        // and the handler routes them to messageProcess.
        deviceConfig = new DeviceConfig(this, handler);
        // The values read arrive later as MSG_GET_CONFIG.
        deviceConfig.getConfig();

        // The spinner is filled after the config request is sent. firstNoSelect is already set, so
        // the adapter's initial selection is ignored.
        initWifiList();
    }

    private void messageProcess(Message msg) {
        switch ( msg.what ){
            case DeviceConfig.MSG_GET_CONFIG:
                String str;

                // The CID is always taken as exactly 16 bytes of the buffer, with no length field.
                // The other values use their reported lengths and stay blank when that length is
                // 0.
                str = new String(deviceConfig.cid, 0, 16);
                edit_cid.setText(str);

                if( deviceConfig.pwd_lens > 0 ) {
                    str = new String(deviceConfig.pwd, 0, deviceConfig.pwd_lens);
                    edit_pwd.setText(str);
                }

                if( deviceConfig.wifi_ssid_lens > 0 ) {
                    try {
                        // SSID bytes are decoded as GBK, and fall back to the default charset only
                        // if GBK is unsupported.
                        str = new String(deviceConfig.wifi_ssid, 0, deviceConfig.wifi_ssid_lens, "GBK");
                    } catch (UnsupportedEncodingException unsup) {
                        unsup.printStackTrace();
                        str = new String(deviceConfig.wifi_ssid, 0, deviceConfig.wifi_ssid_lens);
                    }

                    edit_ssid.setText(str);
                }

                if( deviceConfig.wifi_pwd_lens > 0 ) {
                    str = new String(deviceConfig.wifi_pwd, 0, deviceConfig.wifi_pwd_lens);
                    edit_wifipwd.setText(str);
                }
                break;
            case DeviceConfig.MSG_SET_CONFIG:
                finish();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int idx = view.getId();

        switch (idx){
            case R.id.back:
                finish();
                break;
            case R.id.device_save:
                // modifyConfig returns 1 when the input is accepted, and -2 shows the
                // password-length message. Any other value shows the general input error. The SSID
                // is passed as default-charset bytes, and the BSSID is looked up by the typed
                // name.
                int iRet = deviceConfig.modifyConfig(edit_cid.getText().toString(), edit_pwd.getText().toString(),
                        edit_ssid.getText().toString().getBytes(),
                        edit_wifipwd.getText().toString(),
                        getBSSID(edit_ssid.getText().toString()));

                if( 1 == iRet ) {
                    deviceConfig.setConfig();
                    // setConfig is issued first, so the write goes out even if the CID is already
                    // stored. The default name is "Cam" plus CID characters 11 to 15, so the CID
                    // text needs at least 16 characters. Example: "ABCDEFGHIJK12345" gives
                    // "Cam12345".
                    SaveDecice("Cam" + edit_cid.getText().toString().substring(11, 16), edit_cid.getText().toString(), edit_pwd.getText().toString());
                } else if ( -2 == iRet ){
                    Toast.makeText(this, getString(R.string.str_userpwd_lens_err), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getString(R.string.str_input_err), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void SaveDecice(String strdefName, String strcid, String strpwd){
        // Only the first 16 characters identify the device, both for the duplicate check and for
        // the stored row.
        String strdev = strcid.substring(0,16);
        // A CID already in SSUDPClientGroup only shows a toast and keeps this screen open.
        // Otherwise the device is stored and the main screen replaces this one.
        if( SSUDPClientGroup.getInstance().containsCID(strdev)){
            Toast.makeText(this, getString(R.string.str_cid_exist), Toast.LENGTH_LONG).show();
        } else {
            //将当前设备添加到数据库
            DataBase.getInstance().addDevice(this, strdev, strdefName, strpwd);
            Intent intentm = new Intent(this, SmartDoorMainActivity.class);
            startActivity(intentm);
            finish();
        }
    }
}
