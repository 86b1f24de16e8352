/*
 * Drives a robot-cleaner control screen for one device, shown without video. The launching
 * intent's "device_position" index picks the device: it supplies both the map cells drawn by
 * MapView and the SSUDPClient that every command goes through. Incoming packets arrive through a
 * listener registered with SSUDPClientGroup in onCreate and onRestart and removed in onStop; UUID
 * acks trigger an info read, and map and transmit packets trigger a redraw. Mode buttons send one
 * command on press and swap icons, while direction buttons start a repeating timer that resends a
 * move command until release. A background thread and a Handler share isRun and isEdit to refresh
 * a recording label every half second until onDestroy.
 */
package www.glinkwin.com.glink.SDJ;

import ObveRa.AppConfig;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.realvideo.SYWRealVideoViewSSUDP2DGL;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.ui.FilePathManager;

/**
 * Registers itself as the touch listener for every control, so press and release are handled
 * separately in onTouch.
 */
public class MapViewSDJ extends Activity implements OnTouchListener
{

    private MapView mapView;

    private ImageView img1,img2,img3,img4,img5;

    private PowerManager powerManager = null;
    private WakeLock wakeLock = null;

    private TextView labelACPowerSts;
    private TextView labelBTPowerSts;
    private TextView labelDoorSts;

    FFmpeg		decoder;
    SYWRealVideoViewSSUDP2DGL mView;
    RelativeLayout layoutVideoView;
    /**
     * Set when recording starts and cleared when it stops; the polling thread only posts message 3
     * while it is true. It is volatile because the polling thread reads it while the UI thread
     * writes it.
     */
    private volatile boolean isRun = false;
    /**
     * Stop flag for the polling thread started in onCreate; it is set once, in onDestroy.
     */
    private volatile boolean isEdit = false;

    /**
     * Copied once from the device's sts_startstop in onCreate and not refreshed anywhere in this
     * class.
     */
    public byte clearRun = 0;
    private TextView  textRecordDate;

    private Handler handler;

    private byte door_op_sts;
    private byte door_pos_sts;
    private byte bt_power_sts;
    private byte ac_power_sts;

    /**
     * Drawable to restore on the pressed ImageButton at release; 0 means there is nothing to
     * restore.
     */
    private int sourceid = 0;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        int devicePosition = getIntent().getIntExtra("device_position", 0);
        WindowStyleUtils.setWindowStyle(this, true, AppConfig.titleColor);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        //获取对应设备
        mClient = SSUDPClientGroup.objectOfIndex(devicePosition);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.real_view_smart_door_no_video);


        mapView = (MapView) findViewById(R.id.mapview);

        // MapView is handed the client's mapCells list, so each later update() draws from that
        // same device list.
        mapView.setMapList(mClient.mapCells);

        this.findViewById(R.id.title).setBackgroundColor(Color.parseColor(AppConfig.titleColor));
        // The Handler is built on the main thread, so messages sent from the polling thread run
        // messageProcess on the UI thread, where views may be changed.
        handler = new Handler(){
            public void handleMessage(Message msg)
            {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };
        CloseSleep();
        this.findViewById(R.id.imageButtonBack).setOnTouchListener(this);
        this.findViewById(R.id.LinearLayoutLocal).setOnTouchListener(this);
        this.findViewById(R.id.LinearLayoutEmphases).setOnTouchListener(this);
        this.findViewById(R.id.LinearLayoutBorder).setOnTouchListener(this);
        this.findViewById(R.id.linearLayoutStrengthenSuction).setOnTouchListener(this);
        this.findViewById(R.id.linearLayoutCharge).setOnTouchListener(this);
        img1 = (ImageView)this.findViewById(R.id.LinearLayoutLocal_img);
        img2 = (ImageView)this.findViewById(R.id.LinearLayoutEmphases_img);
        img3 = (ImageView)this.findViewById(R.id.LinearLayoutBorder_img);
        img4 = (ImageView)this.findViewById(R.id.linearLayoutStrengthenSuction_img);
        img5 = (ImageView)this.findViewById(R.id.linearLayoutCharge_img);

        this.findViewById(R.id.doorpanel_stop).setOnTouchListener(this);
        this.findViewById(R.id.doorpanel_up).setOnTouchListener(this);
        this.findViewById(R.id.doorpanel_left).setOnTouchListener(this);
        this.findViewById(R.id.doorpanel_right).setOnTouchListener(this);
        labelACPowerSts = (TextView)findViewById(R.id.textViewACPower);
        labelDoorSts    = (TextView)findViewById(R.id.textViewDoorSts);
        labelBTPowerSts = (TextView)findViewById(R.id.textViewBattSts);
        this.clearRun = mClient.sdjDevice.sts_startstop;
        // Polling thread: wakes every 500 ms and, while recording is on, posts message 3 so
        // messageProcess refreshes the REC timer label.
        new Thread(){
            public void run()
            {
                while(isEdit == false)
                {
                    delayms(500);
                    if(isRun)
                    {
                        handler.sendEmptyMessage(3);
                    }
                }
            }
        }.start();
        // Registered here and in onRestart and removed in onStop, so stream callbacks arrive only
        // while the activity is started.
        SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
        // Draws whatever map cells the client already holds, before any new map packet arrives.
        mapView.update();
    }

    /**
     * Sleeps the calling thread; an interrupt is printed and only ends the wait early, so the
     * polling loop keeps running.
     */
    void delayms(int ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void releaseSleep()
    {
        // Pairs with the acquire in CloseSleep or onRestart; after onStop the lock is not held.
        if (this.wakeLock.isHeld())
            this.wakeLock.release();
    }

    /**
     * Called from onCreate; it creates the lock object that releaseSleep and onRestart later use.
     */
    private void CloseSleep()
    {
        this.powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and backlight on while this activity is shown. It is
        // released in onStop and onDestroy through releaseSleep, and taken again in onRestart.
        this.wakeLock     = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
        this.wakeLock.acquire();
    }


    /**
     * requestWindowFeature is only accepted before setContentView, so this must run before the
     * layout is set.
     */
    private void hideStatusBar()
    {
        //去掉Activity上面的状态条
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // This screen has no video view (its layout has no video), so there is nothing to adjust.
        if (this.mView != null)
            this.mView.viewAdjust(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Device connection picked in onCreate by list index; every SDJCtrl command and the repeat
     * timer send through it.
     */
    SSUDPClient mClient;
    @Override
    protected void onStop() {
        SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
        releaseSleep();
        super.onStop();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
        this.wakeLock.acquire();
    }

    @Override
    protected void onDestroy() {
        // Setting isEdit ends the polling loop, though the thread may first finish its current 500
        // ms sleep.
        isEdit = true;
        super.onDestroy();
        releaseSleep();
    }

    void updataDoorLabel()
    {
    }

    /**
     * Callback from SSUDPClientGroup for each received packet; the client's stream.type decides
     * the action.
     */
    private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
        @Override
        public void OnStreamRecved(SSUDPClient client) {
            if(client == null){
                            return;
            }
            // A UUID ack (the link is up) asks the robot for its device info.
            switch (client.stream.type) {
                case SSUDPConst.TAGID_CONNECT_UUIDACK:
                    SDJCtrl.SDJReadInfo(client);
                    break;

                case SSUDPConst.TAGID_EXTCMD: {
                    // For extended commands the command id is read as an int starting at byte 4 of
                    // the stream buffer; only the map-data command redraws the map.
                    int cmdid = JCType.byte2int(client.stream.buffer, 4);
                    if (cmdid == SSUDPConst.EXTCMD_MAP_DATA) {
                        mapView.update();
                    }
                    break;
                }
                // TAGID_TRANSMIT packets redraw the map without checking any command id.
                case SSUDPConst.TAGID_TRANSMIT:
                    mapView.update();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Id of the view last pressed; the repeat runnable reads it to choose the direction command,
     * and release uses it to clear the pressed state.
     */
    private int actionId;
    /**
     * Always returns true, so the view consumes the whole gesture and also receives the matching
     * ACTION_UP or ACTION_CANCEL.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        super.onTouchEvent(event);
        int action = event.getAction();

        // On press, mode buttons send their command once and return at once, so only the stop and
        // direction buttons fall through to the repeat timer below.
        if(action == MotionEvent.ACTION_DOWN)
        {
            actionId = v.getId();
            switch(actionId)
            {
                // Stop sends SDJClearStart with code 2 and false, then falls through and starts
                // the timer; the runnable has no case for stop and only reposts itself while
                // connected.
                case R.id.doorpanel_stop:
                    SDJCtrl.SDJClearStart(mClient,(byte)2, false);
                    break;
                // Each mode button shows its highlighted icon while held; the second switch below
                // restores the normal icon on release.
                case R.id.LinearLayoutBorder:
                    img3.setImageResource(R.drawable.linearlayout_border_img_of);
                    SDJCtrl.SDJCBorder(mClient);
                    return true;
                case R.id.LinearLayoutEmphases:
                    img2.setImageResource(R.drawable.linearlayout_emphases_img_of);
                    SDJCtrl.SDJCLocal(mClient);
                    return true;
                case R.id.LinearLayoutLocal:
                    img1.setImageResource(R.drawable.linearlayout_local_img_of);
                    SDJCtrl.SDJClearStart(mClient,(byte)1, true);
                    return true;
                // Direction buttons send nothing on press; their first move command goes out 50 ms
                // later from the runnable.
                case R.id.doorpanel_left:
                case R.id.doorpanel_right:
                case R.id.doorpanel_up:
                    break;
                case R.id.linearLayoutStrengthenSuction:
                    img4.setImageResource(R.drawable.linearlayout_strengthen_suction_img_of);
                    SDJCtrl.SDJCStrengthenSuction(mClient);
                    return true;

                case R.id.linearLayoutCharge:
                    img5.setImageResource(R.drawable.linearlayout_charge_img_of);
                    SDJCtrl.SDJCharge(mClient);
                    return true;
                case R.id.imageButtonBack:
                    finish();
                    return true;
                case R.id.imageButtonPlayback:
                    if (v.isSelected()) {
                        ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback));
                        v.setSelected(false);
                        mView.enableVoice(false);
                        return true;
                    }
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback_of));
                    v.setSelected(true);
                    mView.enableVoice(true);
                    return true;
                case R.id.imageButtonMic:
                    if (v.isSelected()) {
                        ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic));
                        v.setSelected(false);
                        mView.enableMicrophone(false);
                        return true;
                    }
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic_of));
                    v.setSelected(true);
                    mView.enableMicrophone(true);
                    return true;
                // Toggle: a selected button closes the recorder and clears isRun; otherwise isRun
                // is set and recording starts to an .avi file named by the current time.
                case R.id.imageButtonRecord: {
                    if (v.isSelected()) {
                        ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.v_record));
                        v.setSelected(false);
                        isRun = false;
                        mView.fileRecorderClose();
                        return true;
                    }
                    ImageButton button = (ImageButton) v;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.v_record_of));
                    v.setSelected(true);
                    isRun = true;
                    // The name is the Unix time in seconds as eight lowercase hex digits, e.g. 255
                    // seconds gives 000000ff; the .avi and the .jpg snapshot share this name.
                    String fileName = String.format("%08x", Calendar.getInstance().getTimeInMillis() / 1000);
                    FilePathManager.getInstance();
                    FilePathManager.initUsrPath(mClient.clientCfg.strcid);
                    // If the recorder cannot open the file, the icon and the selected state go
                    // back to idle.
                    if (!mView.fileRecorder(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid) + "/" + fileName + ".avi")) {
                        button.setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
                        v.setSelected(false);
                        return true;
                    }
                    mView.SaveImage(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid) + "/" + fileName + ".jpg");
                    return true;
                }

                // Photo: highlights the icon, saves a frame as a hex-timestamp .jpg, vibrates for
                // 50 ms and shows a centered toast. sourceid makes the release branch restore the
                // normal icon.
                case R.id.imageButtonPhoto: {
                    FilePathManager.getInstance();
                    FilePathManager.initUsrPath(mClient.clientCfg.strcid);
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.v_photo_of));
                    sourceid = R.drawable.v_photo;
                    String fileName = String.format("%08x.jpg", Calendar.getInstance().getTimeInMillis() / 1000);
                    mView.SaveImage(FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid) + "/" + fileName);
                    ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(new long[]{0, 50}, -1);
                    Toast toast = Toast.makeText(this, getString(R.string.RealViewToast), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return true;
                }

                // Any other view is consumed without starting the timer.
                default:
                    return true;
            }
            // actionId holds a view id here, so this passes for the stop and direction buttons;
            // the first repeat fires after 50 ms and the view stays shown as pressed while held.
            if(actionId != 0)
            {
                timerHandle.postDelayed(runnable, 50);
                findViewById(actionId).setPressed(true);
            }
        }
        else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            // Release or cancel clears the pressed state and removes any pending repeat, which
            // stops the direction commands.
            if(actionId != 0)
            {
                findViewById(actionId).setPressed(false);
            }
            timerHandle.removeCallbacks(runnable);
            // Only the photo branch sets sourceid, so only that button has its icon reset here;
            // the cast expects v to be an ImageButton.
            if (sourceid != 0) {
                ((ImageButton) v).setImageDrawable(getResources().getDrawable(sourceid));
                sourceid = 0;
            }
            // Restores the normal icon of whichever mode button was released.
            switch(v.getId())
            {
                case R.id.LinearLayoutLocal:
                    img1.setImageResource(R.drawable.linearlayout_local_img);
                    break;
                case R.id.LinearLayoutEmphases:
                    img2.setImageResource(R.drawable.linearlayout_emphases_img);
                    break;
                case R.id.LinearLayoutBorder:
                    img3.setImageResource(R.drawable.linearlayout_border_img);
                    break;
                case R.id.linearLayoutStrengthenSuction:
                    img4.setImageResource(R.drawable.linearlayout_strengthen_suction_img);
                    break;
                case R.id.linearLayoutCharge:
                    img5.setImageResource(R.drawable.linearlayout_charge_img);
                    break;
                default:
                    break;

            }
        }
        return true;
    }

    /**
     * Runs on the UI thread through handler. Message 3 comes from the polling thread, and message
     * 1 carries the video width and height in arg1 and arg2.
     */
    void messageProcess(Message msg)
    {
        Bundle bundle = msg.getData();
        switch(msg.what)
        {
            case 0:
                bundle.getByteArray("DOOR_READ");
                break;
            case 1:
                adjVideoViewFrame(msg.arg1,msg.arg2);
                break;
            case 3:
                if(mView.isFileRecord())
                {
                    if(textRecordDate.getVisibility() != View.VISIBLE)
                    {
                        textRecordDate.setVisibility(View.VISIBLE);
                    }
                    long d = mView.getRecordTimes();
                    // Treats d as seconds and splits it into hours, minutes and seconds: 3725
                    // gives REC:01:02:05.
                    String sstrdb = String.format("REC:%02d:%02d:%02d", d/3600, (d%3600)/60, d%60);
                    textRecordDate.setText(sstrdb);
                }
                else
                {
                    // Hides the label once recording has stopped.
                    if(textRecordDate.getVisibility() == View.VISIBLE)
                    {
                        textRecordDate.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            default : break;
        }
    }


    public boolean onCreateOptionsMenu(Menu menu)
    {

        return true;
    }

    /**
     * Scales the video frame to the full screen width and keeps the aspect ratio: a 640x480 video
     * on a 1080-pixel-wide screen gives per 1.6875 and a height of 810. A width below 1 returns
     * early, which also avoids dividing by zero.
     */
    private void  adjVideoViewFrame(int videoWidth, int videoHeight)
    {
        if (videoWidth < 1)
            return;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.mView.viewAdjust(dm.widthPixels, dm.heightPixels);
        float per = (float)(dm.widthPixels) / videoWidth;
        LayoutParams linearParams = this.layoutVideoView.getLayoutParams();
        linearParams.width  = dm.widthPixels;
        linearParams.height = (int)(videoHeight*per);
        this.layoutVideoView.setLayoutParams(linearParams);
    }

    /**
     * Main-thread Handler used only as the repeat timer for the runnable below.
     */
    final Handler timerHandle = new Handler();
    /**
     * Repeat task for held buttons: while the client is connected it sends the command for
     * actionId and reposts itself every 100 ms. Once the client is disconnected it stops
     * reposting, so the repeat ends even without a release.
     */
    Runnable runnable = new Runnable(){
        @Override
        public void run() {
            if(mClient.isConnected) //判断是否处于连接状态,若处于连接状态才循环发送方向信息命令
            {
                switch(actionId) //判断按下哪个按钮
                {
                    case R.id.doorpanel_up :
                        SDJCtrl.SDJClearUp(mClient);
                        break;
                    case R.id.doorpanel_left :
                        SDJCtrl.SDJClearLeft(mClient);
                        break;
                    case R.id.doorpanel_right :
                        SDJCtrl.SDJClearRight(mClient);
                        break;
                }
                timerHandle.postDelayed(this, 100); //每隔0.1s执行一次
            }
        }
    };
}
