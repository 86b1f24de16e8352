/*
 * Shows full-screen playback of the AVI file named by the "fileName" intent extra, with a
 * play/pause button, a frame-based seek bar and elapsed and total time labels. It builds a
 * SYWAviFileVideoView and gives it a Handler. The view's decode thread posts state, new-frame and
 * size messages to that Handler, and the activity turns them into button images, seek bar progress
 * and container size changes. A drag flag stops progress updates from moving the thumb while the
 * user holds it. A wake lock keeps the screen on from onCreate until onPause, and onResume takes
 * it again and restarts decoding if playback was under way.
 */
package www.glinkwin.com.glink.AviFileVideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import www.doorway.com.clean.R;

public class AviFilePlayer extends Activity implements View.OnClickListener {
    /**
     * The player view; onResume also reads and writes its package-visible isExit flag directly.
     */
    SYWAviFileVideoView mView;
    private ImageButton playBtn;
    private SeekBar playerSeekBar;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    RelativeLayout toolbar;
    /**
     * Loop condition of the polling thread started in onCreate; onDestroy sets it.
     */
    private boolean isExit = false;
    /**
     * True from the start to the end of a seek bar drag; while it is set, MSG_NEW_FRAME leaves the
     * thumb and the time label alone so they don't jump back under the user's finger.
     */
    private boolean isSeekBarDrag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because requestWindowFeature is refused once content has
        // been set.
        hideStatusBar();
        setContentView(R.layout.activity_avi_file_player);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        Intent openIntent = getIntent();
        String fileName = openIntent.getStringExtra("fileName");
        // The view's constructor opens the file and counts its frames, so the total time and frame
        // count read below are already final.
        mView = new SYWAviFileVideoView(this, fileName, dm);

        findViewById(R.id.back)
                .setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        //video display control
        final RelativeLayout layoutVideoView = (RelativeLayout) findViewById(R.id.videoview);
        layoutVideoView.addView(mView, 0);

        toolbar = (RelativeLayout) findViewById(R.id.toolbar);

        // playing time information
        String sPlayingTime = String.format("  %02d:%02d  ",
                mView.getPlayTimeMs()/1000/60,
                mView.getPlayTimeMs()/1000%60);
        // Minutes and seconds come from milliseconds at 25 fps: frame 1600 gives 64000 ms, shown
        // as 01:04.
        TextView pTime = (TextView) findViewById(R.id.currentPlayerSeconds);
        pTime.setText(sPlayingTime);

        // total time information
        String sTotalTime = String.format("  %02d:%02d  ",
                mView.getTotalTimeMs()/1000/60,
                mView.getTotalTimeMs()/1000%60);
        TextView tTime = (TextView) findViewById(R.id.totalPlayerSeconds);
        tTime.setText(sTotalTime);

        playerSeekBar = (SeekBar) findViewById(R.id.playerSeekBar);
        // The seek bar counts frames, not milliseconds, so its progress goes straight to
        // seekToFrame; a file that could not be opened gives a maximum of 0.
        playerSeekBar.setMax(mView.getTotalFrame());

        playBtn = (ImageButton) findViewById(R.id.imageButtonPlayPause);
        playBtn.setOnClickListener(this);

        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoParams.setMargins(0, 0, 0, 0);
        mView.setLayoutParams(videoParams);

        CloseSleep();
        final Context context = this;

        // This Handler is created on the UI thread, so messages the view sends from its decode
        // thread are handled here, where widgets may be touched.
        final Handler messageHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SYWAviFileVideoView.MSG_PLAYING:
                        // update button state
                        playBtn.setImageBitmap(
                                ((BitmapDrawable) context.getResources().getDrawable(R.drawable.pausevideo)).getBitmap()
                        );
                        break;
                    case SYWAviFileVideoView.MSG_PAUSE:
                    case SYWAviFileVideoView.MSG_STOP:
                    case SYWAviFileVideoView.MSG_ERR:
                        // update button state
                        playBtn.setImageBitmap(
                                ((BitmapDrawable) context.getResources().getDrawable(R.drawable.playvideo)).getBitmap()
                        );
                        break;
                    case SYWAviFileVideoView.MSG_NEW_FRAME:
                        // update progress bar
                        if (!isSeekBarDrag) {
                            playerSeekBar.setProgress(mView.getCurrentFramePos());
                            String sPlayingTime = String.format("  %02d:%02d  ",
                                    mView.getPlayTimeMs() / 1000 / 60,
                                    mView.getPlayTimeMs() / 1000 % 60);
                            TextView pTime = (TextView) findViewById(R.id.currentPlayerSeconds);
                            pTime.setText(sPlayingTime);
                        }
                        break;
                    // arg1 and arg2 carry the fitted video size from viewAdjust. The container is
                    // resized, and the GL view fills it through its MATCH_PARENT params.
                    case SYWAviFileVideoView.MSG_VIDEO_SIZE_CHANGE:
                        ViewGroup.LayoutParams layoutParams = layoutVideoView.getLayoutParams();
                        layoutParams.width = msg.arg1;
                        layoutParams.height = msg.arg2;
                        layoutVideoView.setLayoutParams(layoutParams);
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        mView.setHandler(messageHandler);

        mView.play();// start to play avi file

        // seekbar event handler
        playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // pause() waits until the running decode thread has left its loop, so seekToFrame
                // can move the shared file pointer with no reader competing. play() then starts a
                // fresh thread from the new frame.
                mView.pause();
                mView.seekToFrame(seekBar.getProgress());
                mView.play();
                isSeekBarDrag = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeekBarDrag = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int position, boolean isFromUser) {
            }
        });

        // start the monitor thread
        new Thread() {
            public void run() {
                isExit = false;
                while (!isExit) {
                    delayms(300);
                    mView.isPlaying();
                }
            }
        }.start();

        // The constructor already called viewAdjust, but no handler was set then, so its size
        // message was dropped; this call sends it now that messageHandler is in place.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mView.viewAdjust(dm.widthPixels, dm.heightPixels);
    }

    // play/pause button event handler
    public void onClick(View v) {
        if (v.getId() == R.id.imageButtonPlayPause) {
            // At end of file isPlaying has already turned false by itself, so a press then takes
            // the play() branch.
            if (mView.isPlaying()) {
                mView.pause();
            } else {
                mView.play();
            }
        }
    }

    // press the screen to control show/hide controlling buttons
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Only ACTION_DOWN toggles, so each tap flips visibility once rather than again on move or
        // release; returning true keeps the rest of the gesture coming here.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (playBtn.getVisibility() == View.VISIBLE) {
                playBtn.setVisibility(View.INVISIBLE);
                toolbar.setVisibility(View.INVISIBLE);
            }
            else {
                playBtn.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
            }
        }
        return true;
    }

    private void releaseSleep() {
        // Releasing a reference-counted wake lock that is not held throws, so the check is needed
        // because this may run when the lock is already released.
        if (wakeLock.isHeld()) {
            wakeLock.release(); // 释放
        }
    }

    private void CloseSleep() {
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on while the activity is in front; needs the WAKE_LOCK permission, is
        // released in onPause and taken again in onResume.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                "Bklight Lock");
        wakeLock.acquire(); // keep the screen on while playing

    }

    // hide status bar
    private void hideStatusBar() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // screen orientation event handler
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the fitted size for the new display dimensions; viewAdjust posts
        // MSG_VIDEO_SIZE_CHANGE, which resizes the container.
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mView.viewAdjust(dm.widthPixels, dm.heightPixels);
    }

    // close avi file
    protected void onPause() {
        // Stops the decode thread and blocks this thread for 300 ms; onResume plays on.
        mView.destroy();
        super.onPause();
        releaseSleep();
    }

    protected void onResume() {
        super.onResume();
        // onCreate already took the lock before the first onResume, and the check keeps it from
        // being taken twice.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        // After onPause the view is stopped; it plays on from the same frame if it was playing.
        if (mView.isExit) {
            // isExit must be cleared before play(), because the decode loop ends at once while it
            // is set. isPlaying is still true only when onPause stopped the thread, not when the
            // file ended.
            mView.isExit = false;
            if (mView.isPlaying()) {
                mView.play();
            }
        }
    }

    protected void onDestroy() {
        // ends the monitor thread
        isExit = true;
        super.onDestroy();
    }

    /**
     * Sleeps the calling thread; an interrupt only prints a trace and returns early.
     */
    private void delayms(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
