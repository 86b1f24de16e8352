/*
 * Shows live video from one SSUDP client, chosen by the "device_position" extra, in a
 * SYWRealVideoViewSSUDP3DGL sized to the full display. The shared client group calls a stream
 * listener for incoming packets. Transmit-type packets from this client are copied and posted to
 * the handler as message 1, and messageProcess shows them as a toast. Touches toggle the 3D mode
 * on a double tap, spin the view on a fast horizontal drag and show or hide the toolbar on a tap.
 * Buttons toggle the microphone, voice playback and recording. A full wake lock is taken in
 * onCreate, released in onPause and onDestroy, and taken again in onResume.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.SYWMedia.SYWMediaRecord;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.ui.FilePathManager;

public class RealView3DJetway extends Activity implements View.OnClickListener {

    private Handler handler;

    SSUDPClient mClient;

    private Context mCtx;

    private boolean isExit = false;

    SYWRealVideoViewSSUDP3DGL mView;

    FFmpeg   decoder;

    RelativeLayout layoutVideoView;

    SYWMediaRecord fileRecord;

    private LinearLayout videoLayout;

    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;

    /**
     * The group listener is shared by every client. Instead of touching the UI, it copies the
     * payload out of the stream buffer and posts that copy, so the handler reads its own array.
     */
    private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {

        @Override
        public void OnStreamRecved(SSUDPClient client) {
            byte[] strSend;
            // Skips packets that belong to other clients in the group.
            if (client != mClient) return;
            if (isExit) return;
            if (client.stream.type == SSUDPConst.TAGID_TRANSMIT) {

                // The payload starts at offset 4, so its length must fit in buffer.length - 4. For
                // example, a 1024-byte buffer accepts lengths 1 to 1020. Empty or oversized
                // packets are dropped without a message.
                if (client.stream.length > 0 && client.stream.length <= client.stream.buffer.length - 4) {
                    strSend = new byte[client.stream.length];
                    System.arraycopy(client.stream.buffer, 4, strSend, 0, client.stream.length);

                    Bundle bundle = new Bundle();
                    bundle.putByteArray("msg", strSend);
                    //set up the message
                    Message msg = Message.obtain();
                    msg.setData(bundle);

                    // The value 1 is the only one messageProcess acts on.
                    msg.what = 1;
                    //send the message
                    handler.sendMessage(msg);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, because requestWindowFeature is rejected once content has
        // been set.
        hideStatusBar();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        Intent intent = getIntent();
        // A missing extra falls back to index 0 in the client group.
        int position = intent.getIntExtra("device_position", 0);
        setContentView(R.layout.real_view_jetway);

        videoLayout = (LinearLayout) findViewById(R.id.videoview_tool_layout);
        layoutVideoView = (RelativeLayout) findViewById(R.id.videoview);
        mClient = SSUDPClientGroup.objectOfIndex(position);
        // Created with no Looper argument, so it binds to the thread running onCreate. It must
        // exist before mView, which is given this handler.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };

        mView = new SYWRealVideoViewSSUDP3DGL(this, handler, mClient, dm.widthPixels, dm.heightPixels);


        layoutVideoView.addView(mView, 0);

        // The FILL_PARENT values are overwritten at once by the exact display size in pixels.
        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        params.width = dm.widthPixels;
        params.height = dm.heightPixels;

        ((ViewGroup.MarginLayoutParams) params).setMargins(0, 0, 0, 0);

        mView.setLayoutParams(params);

        // Must run in onCreate, because onResume, onPause and onDestroy dereference wakeLock
        // without a null check.
        CloseSleep();

        findViewById(R.id.imageButtonExit).setOnClickListener(this);
        findViewById(R.id.imageButtonMic).setOnClickListener(this);
        findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
        findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
        findViewById(R.id.imageButtonRecord).setOnClickListener(this);

        // Paired with the removal in onDestroy; without it, the group would keep calling into a
        // finished activity.
        SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);

        getInfo();
    }


    private void getInfo() {
        // Sent as a plain text request on the transmit channel, the same channel whose incoming
        // packets the listener toasts.
        String str = "<Read-Info> system\n";
        mClient.sendTranSmitString(str);

    }

    /**
     * Packs three 32-bit words at offsets 0, 4 and 8 into a 12-byte extended command. It differs
     * from powerButton only in the second word.
     */
    private void resetButton(int value) {

        byte[] buf = new byte[12];

        JCType.int2byte(0x03001000, buf, 0);
        JCType.int2byte(0x00000080, buf, 4);
        JCType.int2byte(value, buf, 8);
        mClient.sendExtCommand(buf, buf.length);
    }

    private void powerButton(int value) {

        byte[] buf = new byte[12];

        JCType.int2byte(0x03001000, buf, 0);
        JCType.int2byte(0x000000da, buf, 4);
        JCType.int2byte(value, buf, 8);
        mClient.sendExtCommand(buf, buf.length);
    }

    void messageProcess(Message msg) {
        Bundle recvData;

        recvData = msg.getData();
        if (msg.what == 1) {
            // Decodes the bytes with the platform default charset.
            Toast.makeText(this, new String(recvData.getByteArray("msg")), Toast.LENGTH_LONG).show();
        }
        return;
    }

    /**
     * isMoveing is set on any move event and cleared again on release when the horizontal travel
     * is short.
     */
    private boolean isMoveing = false;
    /**
     * Touch-down position, kept for the whole gesture to measure total travel on release.
     */
    private float prev_x = 0, prev_y = 0;
    /**
     * Last seen position, updated on each move so touchMoved receives incremental deltas.
     */
    private float prev_rx = 0, prev_ry = 0;
    /**
     * Time of the last ACTION_DOWN in milliseconds; it starts at 0, so the first tap can never
     * count as a double tap.
     */
    private long touchDate = 0;
    private int showmode = 0;
    private int doubleClick = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass result is returned unchanged; the handling below only adds side effects.
        boolean rtn = super.onTouchEvent(event);
        float cur_rx, cur_ry;
        float cur_x, cur_y;

        int type = event.getAction();
        Date date = new Date();

        switch (type) {
            case MotionEvent.ACTION_DOWN:
                Long currentTime = date.getTime();
                // a second tap within 300 ms toggles the show mode
                if (currentTime - touchDate < 300) {
                    if (showmode == 0) {
                        showmode = 1;
                        mView.uiHandler.sendEmptyMessage(SYWRealVideoViewSSUDP3DGL.SHOW_3D_MODE);
                    } else {
                        showmode = 0;
                        mView.uiHandler.sendEmptyMessage(SYWRealVideoViewSSUDP3DGL.SHOW_ORG_MODE);
                    }
                }
                // Updated on every down, so three quick taps toggle the mode twice.
                touchDate = currentTime;
                isMoveing = false;
                prev_x = event.getX();
                prev_y = event.getY();
                prev_rx = prev_x;
                prev_ry = prev_y;
                break;
            case MotionEvent.ACTION_MOVE:
                isMoveing = true;
                cur_rx = event.getX();
                cur_ry = event.getY();

                // Passes half the finger's movement since the last event. For example, a 10 px
                // move to the right gives touchMoved(5, 0).
                mView.touchMoved((event.getX() - prev_rx) / 2, (event.getY() - prev_ry) / 2);

                prev_rx = cur_rx;
                prev_ry = cur_ry;

                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                cur_x = event.getX();
                cur_y = event.getY();

                float distanceX = cur_x - prev_x;
                float distanceY = cur_y - prev_y;

                // Horizontal travel under 100 px counts as a tap, even if the finger moved far
                // vertically.
                if (Math.abs(distanceX) < 100)
                    isMoveing = false;

                if (isMoveing) {
                    isMoveing = false;

                    Long currentTime_fling = date.getTime();

                    // Speed is measured in pixels per millisecond since touch-down. For example,
                    // 300 px in 150 ms is 2.0, above 1.5, so a leftward (negative) drag sets
                    // rotation 0.01 and a rightward one sets -0.01. Slower drags stop the
                    // rotation.
                    if (Math.abs(distanceX) / (currentTime_fling - touchDate) > 1.5) {
                        if (distanceX < 0)
                            mView.setRotate(0.01f);
                        else
                            mView.setRotate(-0.01f);
                    } else
                        mView.setRotate(0);
                } else {
                    // A tap shows or hides the toolbar.
                    if (View.INVISIBLE == videoLayout.getVisibility())
                        videoLayout.setVisibility(View.VISIBLE);
                    else
                        videoLayout.setVisibility(View.INVISIBLE);
                }
        }
        return rtn;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.imageButtonExit:
                finish();
                break;
            case R.id.imageButtonMic:
                // The button's selected state holds the on/off toggle, and its image is swapped to
                // match.
                if(view.isSelected()){
                    ((ImageButton)view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic));
                    view.setSelected(false);
                    mView.enableMicrophone(false);
                }else{
                    ((ImageButton)view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic_enable));
                    view.setSelected(true);
                    mView.enableMicrophone(true);
                }
                break;
            case R.id.imageButtonPlayback:
                if(view.isSelected()){
                    ((ImageButton)view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback));
                    view.setSelected(false);
                    mView.enableVoice(false);
                }else{
                    ((ImageButton)view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback_enable));
                    view.setSelected(true);
                    mView.enableVoice(true);
                }
                break;
            case R.id.imageButtonPhoto:
                // The photo button only gives a 50 ms vibration here.
                Vibrator vibrator = (Vibrator)getSystemService(this.VIBRATOR_SERVICE);
                long [] pattern = {0,50};   // 等待0毫秒，震动50毫秒
                vibrator.vibrate(pattern,-1);           // -1则不会重复震动
                break;
            case R.id.imageButtonRecord:
                if(view.isSelected()){
                    ((ImageButton)view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
                    view.setSelected(false);
                    mView.fileRecorderClose();
                }else{
                    ((ImageButton)view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record_enable));
                    view.setSelected(true);
                    Calendar calendar = Calendar.getInstance();
                    // Calendar months are zero-based, hence the +1. Only the year is zero-padded,
                    // so single-digit fields stay one character in the name.
                    String fileName = String.format("录像%04d-%d-%d %d:%d:%d.avi", calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH),
                            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
                    // If the recorder cannot open the file, the button goes back to its unselected
                    // state so it does not show recording.
                    if(!mView.fileRecorder(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid) + "/" + fileName)){
                        ((ImageButton)view).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
                        view.setSelected(false);
                    }
                }
                break;
            default:break;
        }
    }

    private void releaseSleep() {
        // release throws if the lock is not held, hence the check.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    // 唤醒锁定
    private void CloseSleep() {
        // 保持屏幕常亮
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // This lock has no timeout and keeps the screen fully on until releaseSleep runs in
        // onPause or onDestroy; onResume takes it again.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
        wakeLock.acquire();
    }


    private void hideStatusBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Resizes both the video view and its container to the new display size, then lets the view
     * adapt its rendering through viewAdjust.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        ViewGroup.LayoutParams params = mView.getLayoutParams();
        params.width = dm.widthPixels;
        params.height = dm.heightPixels;
        mView.setLayoutParams(params);
        params = layoutVideoView.getLayoutParams();
        params.width = dm.widthPixels;
        params.height = dm.heightPixels;
        layoutVideoView.setLayoutParams(params);
        mView.viewAdjust(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Removes the stream listener and frees the wake lock. releaseSleep checks isHeld, so it is
     * harmless after onPause has already released the lock.
     */
    protected void onDestroy() {
        super.onDestroy();
        SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
        releaseSleep();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets the screen sleep while another app is in front; onResume keeps it on again.
        releaseSleep();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Wake locks are reference-counted by default, so acquiring while already held would need
        // two releases. The check keeps one hold at a time.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }
}
