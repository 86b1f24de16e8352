/*
 * Plays the video file whose path arrives in the launching Intent under "fileName", with a SeekBar
 * that both follows and drives the playback position, plus five transport buttons. Once the
 * VideoView reports it is prepared, the bar's maximum is set to the duration and a Runnable starts
 * reposting itself every second to copy the current position into the bar. A user drag seeks the
 * video and resumes playback, and tapping the video itself toggles pause and play. VideoView
 * positions are milliseconds, so SeekBar progress is in milliseconds too.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.VideoView;

import www.doorway.com.clean.R;

public class VideoViewIntent extends Activity implements View.OnClickListener {
    private VideoView vid;
    private SeekBar seekbar;
    private Button btnToHead, btnFfLeft, btnOnOff, btnFfRight, btnToEnd;

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {// 当视频资源加载完毕之后，这个方法就会触发
        @Override
        public void onPrepared(MediaPlayer mp) {
            // getDuration is only meaningful once the media is prepared, and using it as the max
            // makes one progress step equal one millisecond of video.
            seekbar.setMax(vid.getDuration());
            // Starts the one-second refresh loop only after the bar has a real maximum.
            seekbar.postDelayed(onEverySecond, 1000);
        }
    };
    // 当拖动SeekBar进度条的时候让播放器从最新的进度位置开始播放
    private SeekBar.OnSeekBarChangeListener seekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress calls from onEverySecond also fire this callback, with fromUser false;
            // without this check every refresh would seek the video to where it already is.
            if (fromUser) {
                vid.seekTo(progress);
                vid.start();
                // A zero delay makes the bar refresh at once from the position the player actually
                // settled on.
                seekbar.postDelayed(onEverySecond, 0); // seekBar.postDelayed为handler中的因素,循环执行一个方法
            }
        }
    };

    // 实时绑定seekbar进度条和播放器的播放进度。
    private Runnable onEverySecond = new Runnable() {
        @Override
        public void run() {
            if (seekbar != null) {
                seekbar.setProgress(vid.getCurrentPosition());
            }
            // Reposting with a one-second delay keeps the loop going until onDestroy removes the
            // callback.
            seekbar.postDelayed(onEverySecond, 1000);
        }
    };

    /**
     * Attached to the VideoView rather than to a button, so tapping the picture does the same
     * pause/play toggle as the on_off button.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (vid.isPlaying()) {
                vid.pause();
            } else {
                vid.start();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The findViewById calls below resolve against this layout, so it has to be set first.
        setContentView(R.layout.videoview);
        btnToHead = (Button) this.findViewById(R.id.toHead);
        btnFfLeft = (Button) this.findViewById(R.id.ffleft);
        btnOnOff = (Button) this.findViewById(R.id.on_off);
        btnFfRight = (Button) this.findViewById(R.id.ffright);
        btnToEnd = (Button) this.findViewById(R.id.toEnd);
        // All five buttons share this activity as their listener, and onClick tells them apart by
        // view id.
        btnToHead.setOnClickListener(this);
        btnFfLeft.setOnClickListener(this);
        btnOnOff.setOnClickListener(this);
        btnFfRight.setOnClickListener(this);
        btnToEnd.setOnClickListener(this);
        vid = (VideoView) this.findViewById(R.id.video);
        seekbar = (SeekBar) this.findViewById(R.id.seekbar);// 获得进度条，绑定onseekbarchangelisten事件。
        seekbar.setOnSeekBarChangeListener(seekbarChangeListener);

        // 从Intent中取得要播放的视频文件路径
        String fileName = getIntent().getStringExtra("fileName");
        // Loading is asynchronous; duration and position become usable when preparedListener
        // fires.
        vid.setVideoPath(fileName);
        vid.requestFocus();// 视频播放器获得焦点
        vid.setOnClickListener(onClickListener);// 绑定点击监听器
        vid.setOnPreparedListener(preparedListener);
        // VideoView keeps this start request and begins playback once the media is prepared.
        vid.start();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Ends the self-reposting progress refresh with the screen.
        seekbar.removeCallbacks(onEverySecond);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toHead:
                vid.seekTo(0);
                break;
            case R.id.ffleft:
                // Steps back 50 ms from the current position, e.g. from 10000 ms to 9950 ms.
                vid.seekTo(vid.getCurrentPosition() - 50);
                break;
            case R.id.on_off:
                if (vid.isPlaying()) {
                    vid.pause();// 视频暂停
                } else {
                    vid.start();// 视频开始播放
                }
                break;
            case R.id.ffright:
                // Steps forward 50 ms, e.g. from 10000 ms to 10050 ms.
                vid.seekTo(vid.getCurrentPosition() + 50);
                break;
            case R.id.toEnd:
                // Jumps to the duration, the same value the SeekBar uses as its maximum.
                vid.seekTo(vid.getDuration());
                break;
            default:
                break;
        }

    }
}
