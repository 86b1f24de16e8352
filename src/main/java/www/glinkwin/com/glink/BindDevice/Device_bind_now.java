/*
 * Drives the bind from a background worker thread that polls every 400 ms and acts on the shared
 * volatile bindStep. Meanwhile handler runs messageProcess on the main thread, updates the status
 * button and moves bindStep from 1 to 2 once DeviceConfig posts its MSG_GET_CONFIG. The worker
 * reads its input from Param and writes cid and usrpwd back there before passing them to
 * deviceConfig and then to UsrMgr. On success the worker loop ends, the user's device data is
 * fetched again, the main list is flagged for restart and a non-cancelable dialog is shown; its OK
 * button finishes the activity. onStop stops the worker and destroys deviceConfig only when the
 * activity is leaving.
 */
package www.glinkwin.com.glink.BindDevice;

import ObveRa.AppConfig;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.ui.DeviceConfig;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

// 我的设备，登录
public class Device_bind_now extends Activity implements View.OnClickListener {

    /**
     * This screen binds a device in steps: wait until the device AP answers a ping, read the
     * device's config, write new credentials and Wi-Fi into it, then register it with the user
     * account. Its input comes from Param, which Device_ble_add fills. These private "what" codes
     * are posted to handler and mostly only change the status button.
     */
    private final int MSG_CONNECT = 1118801;    //  正在配网
    private final int MSG_GET_CONFIG = 1118802;    //  正在获取设备信息
    private final int MSG_BIND_NOW = 1118803;    //  正在绑定
    private final int MSG_BIND_OK = 1118804;    //  绑定成功


    private boolean reConnect;
    private boolean checkBleConfig;
    private boolean firstNoSelect;
    private volatile boolean run;
    private boolean configBle;
    private boolean isBle;

    private boolean configExit;
    private boolean reset;

    private int isConfigPwd;
    private int ssidSelectIndex;

    private Spinner wifiList;
    private ListView mListView;
    private EditText edit_ssid, edit_wifipwd, edit_name;
    private EditText edit_cid, edit_pwd;

    private ImageView img_fresh;
    private TextView tv_back, tv_save;

    String strssid, strwifipwd, devicename;//路由器信息和设备名
    String strcid, strpwd;//设备登录信息
    private ArrayList<String> cidArray;//可用的设备ID集合

    Handler handler;
    AlertDialog mAlertDialog;

    private Context mctx;

    private String TAG = "DeviceBleAdd";
    /**
     * Shared between the worker and the handler: 0 pings the AP, 1 waits for the config reply, 2
     * writes the new config, 3 logs in and binds. The worker itself sets only 1 and 3; the handler
     * sets 2.
     */
    private volatile int bindStep = 0;
    private DeviceConfig deviceConfig = null;
    /**
     * Countdown of 200 ms ticks used in step 2; the handler sets it to 0 to end that wait early.
     */
    private volatile int loop_wait;
    private BindComm bindComm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_now);
        WindowStyleUtils.setWindowStyle(this, false, AppConfig.titleColor);

        final RelativeLayout layoutTitle = (RelativeLayout) findViewById(R.id.layoutTitle);

        layoutTitle.setBackgroundColor(Color.parseColor(AppConfig.titleColor));

        //  返回
        tv_back = (TextView) findViewById(R.id.back);
        tv_back.setOnClickListener(this);


        mctx = this;
        // Built once and reused for the success message; its OK button closes the dialog and
        // finishes this screen, which makes it the normal way out after a bind.
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle("").setMessage("")
                .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        configBle = false;
                        mAlertDialog.cancel();
                        if (reset) {
                            startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                        }
                        finish();
                    }
                }).create();
        // Back does nothing while the dialog shows, so only OK can close it.
        mAlertDialog.setCancelable(false);
        // Created on the main thread, so messages posted from the worker and from DeviceConfig are
        // handled on the UI thread, where views may be touched.
        handler = new Handler() {
            public void handleMessage(final Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };

        UsrMgr usrMgr = UsrMgr.getInstance(this);    // 获取单实例
        new Thread() {
            public void run() {
                // run is volatile because onStop clears it from the main thread to stop this loop.
                run = true;
                while (run) {
                    if (bindStep == 0) {
                        try {
                            // An exception thrown before bindStep is set leaves the step at 0, so
                            // the next pass pings again.
                            if (isAvailableByPing()) {
                                handler.sendEmptyMessage(MSG_CONNECT);
                                bindStep = 1;
                                // DeviceConfig is given the handler so that its reply reaches
                                // messageProcess, which advances bindStep to 2; until then the
                                // worker idles in step 1.
                                deviceConfig = new DeviceConfig(mctx, handler);
                                deviceConfig.getConfig();
                            }

                        } catch (Exception e) {
                        }

                    } else if (bindStep == 2) {
                        // The device ID comes from the config just read. A new 8-character
                        // password replaces the device login, and the same value goes to
                        // BindDevice in step 3.
                        Param.cid = new String(deviceConfig.cid);
                        Param.usrpwd = getRandomString(8);
                        deviceConfig.modifyConfig(Param.cid, Param.usrpwd, Param.ssid.getBytes(), Param.psk, Param.bssid);
                        deviceConfig.setConfig();

                        // bindStep moves to 3 before the wait, so a config reply that arrives now
                        // only clears loop_wait and cannot send the worker back to step 2.
                        bindStep = 3;
                        handler.sendEmptyMessage(MSG_BIND_NOW);
                        // Pauses up to 10 × 200 ms = 2 s before logging in, or less if the handler
                        // sets loop_wait to 0.
                        loop_wait = 10;


                        while (loop_wait > 0) {
                            loop_wait--;
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }

                    } else if (bindStep == 3) {
                        // Login must return 0 before BindDevice is tried. A failed login adds a 1
                        // s pause to the usual 400 ms, and a failed bind is simply tried again on
                        // the next pass.
                        if (usrMgr.Login() == 0) {
                            int result = usrMgr.BindDevice(Param.cid, Param.devName, Param.usrpwd);
                            if (result == 0) {
                                handler.sendEmptyMessage(MSG_BIND_OK);
                                // Clearing run ends the loop after this pass's closing sleep; the
                                // calls below still run on this thread first.
                                run = false;


                                usrMgr.getUserData();   // 重新获取设备列表

                                ActivityResultCode.setRestartMainList(1);
                            }
                        } else {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }


                    // Every pass ends with this 400 ms pause, which sets the ping retry rate in
                    // step 0 and the poll rate in step 1.
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();

        // Opens the Wi-Fi settings at once so the user can switch networks. The ping in step 0
        // succeeds only once this phone can reach the device AP address.
        jumpTowifi();
    }

    private void jumpTowifi() {
        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * Runs the system ping against the device AP address with a 1 s deadline. It returns true only
     * if an output line contains "from " + ip + ": icmp_seq=" past column 0, as in a reply line
     * that starts with "64 bytes ".
     */
    public boolean isAvailableByPing() {
        String ip = DeviceConfig.apAddress(this);
        Runtime runtime = Runtime.getRuntime();        // 获取当前运行的runtime

        String cmd = "ping -w 1 " + ip;
        Process process = null;
        try {
            process = runtime.exec(cmd);      // 运行命令

            // Waits for ping to exit before reading its output, which with -w 1 takes about a
            // second at most.
            process.waitFor();    // 等待指令执行结束
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String str = null;
            while ((str = bufferedReader.readLine()) != null) {        // 读取返回值
                Log.e("ping get:", str);
                if (str.indexOf("from " + ip + ": icmp_seq=", 0) > 0) {
                    Log.e("ping get:", str);
                    return true;
                }
            }

            return false;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
            runtime.gc();
        }

    }

    private void bindWifiNetwork(Context context) {

        if (android.os.Build.VERSION.SDK_INT >= 21) {

            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            manager.requestNetwork(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                }
            });
        }
    }


    /**
     * Draws each character on its own from a 73-character set using SecureRandom, so a length of 8
     * gives 73^8 possible strings; a length of 0 returns an empty string.
     */
    public static String getRandomString(int length){
        String chars = "~@#$%^&*_+-ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuffer buffer = new StringBuffer();
        for(int i=0;i<length;i++){
            int number = random.nextInt(chars.length());
            buffer.append(chars.charAt(number));
        }
        return buffer.toString();
    }

    private void initView() {
        tv_back = (TextView) findViewById(R.id.back);
        tv_back.setOnClickListener(this);
    }

    private void restartApplication() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Runs on the main thread. Only the three status codes and DeviceConfig.MSG_GET_CONFIG have
     * any effect; every other code is ignored.
     */
    private void messageProcess(Message msg) {
        msg.getData();
        switch (msg.what) {

            case MSG_CONNECT:    //  正在配网
                Button btnStatus = (Button) findViewById(R.id.btnStatus);
                btnStatus.setText(getString(R.string.str_config_network));
                break;
            case MSG_GET_CONFIG:    //  正在获取设备信息

                break;
            case MSG_BIND_NOW:    //  正在绑定
                btnStatus = (Button) findViewById(R.id.btnStatus);
                btnStatus.setText(getString(R.string.str_bind_mydevice_now));
                break;
            case MSG_BIND_OK:    //  绑定成功
                btnStatus = (Button) findViewById(R.id.btnStatus);
                btnStatus.setText(getString(R.string.str_bind_mydevice_ok));
                dialogShowMessage(getString(R.string.str_bind_mydevice_ok), "");
                break;

            case DeviceConfig.MSG_GET_CONFIG:    //  获取成功
                // The step only moves forward: a reply that arrives in step 3 leaves the step as
                // it is, so the config is not written a second time.
                if (bindStep < 2) {
                    bindStep = 2;
                }
                // Also ends step 2's 2 s wait at once if that wait is running.
                loop_wait = 0;

                break;
            default:
                break;
        }
    }


    @Override
    public void onStop() {

        // The worker and deviceConfig are torn down only when leaving (back, system back or the
        // final dialog). Any other onStop, such as while the Wi-Fi settings screen is on top,
        // leaves the worker running.
        if (configExit || isFinishing()) {
            try {
                run = false;
                if (deviceConfig != null) {
                    deviceConfig.destroy();
                }
            } catch (Exception e) {
            }
        }

        super.onStop();


    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Marks an explicit exit so that onStop tears down the worker and deviceConfig.
                configExit = true;
                finish();
                break;
            default:
                break;

        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Reuses the single dialog. A repeated call only updates the text of a dialog that is already
     * showing, and any exception while updating or showing it is swallowed.
     */
    protected void dialogShowMessage(String title, String message) {
        try {
            mAlertDialog.setTitle(title);
            mAlertDialog.setMessage(message);
            if (!mAlertDialog.isShowing()) {
                mAlertDialog.show();
            }
        } catch (Exception e) {
        }
    }


    private boolean isNetworkConnected() {
        return true;
    }

    /**
     * Sends one ping to a public host and treats exit code 0 as online; an I/O error or an
     * interruption counts as offline.
     */
    public boolean isNetworkOnline() {
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec("ping -c 1 www.baidu.com");
            int exitValue = ipProcess.waitFor();
            return (exitValue == 0);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }
}
