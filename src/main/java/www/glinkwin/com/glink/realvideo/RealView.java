/*
 * Shows live video from one remote device, picked by the "device_position" intent extra, in a GL
 * view placed inside a RelativeLayout frame sized to the picture's aspect ratio. The view posts
 * picture-size messages through a Handler to messageProcess, which rescales the frame. Each touch
 * is classified on release: a drag sends a motor command on its dominant axis, and a tap shows or
 * hides the toolbar. The toolbar buttons toggle microphone, playback and recording and take
 * snapshots through the view. A full wake lock is taken in onCreate, released in onPause and
 * onDestroy, and taken again in onResume.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.Activity;
import android.app.Service;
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

import java.util.Calendar;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.SYWMedia.SYWMediaRecord;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;

public class RealView extends Activity implements View.OnClickListener {

	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;

	private boolean isExit = false;
	private boolean isMoveing = false;

	private int prev_x = 0;
	private int prev_y = 0;

	RelativeLayout layoutVideoView;
	private LinearLayout videoLayout;
	SYWRealVideoViewSSUDP2DGL mView;
	SSUDPClient mClient;

	SYWMediaRecord fileRecord;
	FFmpeg decoder;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// requestWindowFeature inside hideStatusBar must run before setContentView below, so this
		// call has to come first.
		hideStatusBar();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Index into SSUDPClientGroup; it falls back to 0 when the extra is absent.
		int position = getIntent().getIntExtra("device_position", 0);
		setContentView(R.layout.real_view);
		videoLayout = (LinearLayout) findViewById(R.id.videoview_tool_layout);
		layoutVideoView = (RelativeLayout) findViewById(R.id.videoview);

		mClient = SSUDPClientGroup.objectOfIndex(position);
		// The Handler is created on the main thread here, so messages the view posts are handled
		// on the thread that may change layouts.
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				messageProcess(msg);
				super.handleMessage(msg);
			}

		};

		// The view starts with the full screen size; later sizes reach it only through viewAdjust
		// in onConfigurationChanged.
		mView = new SYWRealVideoViewSSUDP2DGL(this, handler, mClient,
				dm.widthPixels, dm.heightPixels);
		layoutVideoView.addView(mView, 0);

		// -1 is MATCH_PARENT, so the GL view always fills layoutVideoView, whose size
		// adjVideoViewFrame controls.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(-1, -1);
		p.setMargins(0, 0, 0, 0);
		mView.setLayoutParams(p);
		// A 4:3 size of 1280x960 is assumed until the view reports the real picture size in
		// message 1.
		adjVideoViewFrame(1280, 960);
		// wakeLock is created here, and onResume reads it, so this must stay in onCreate.
		CloseSleep();
		View button = findViewById(R.id.imageButtonExit);
		button.setOnClickListener(this);
		button = findViewById(R.id.imageButtonMic);
		button.setOnClickListener(this);
		button = findViewById(R.id.imageButtonPlayback);
		button.setOnClickListener(this);
		button = findViewById(R.id.imageButtonPhoto);
		button.setOnClickListener(this);
		button = findViewById(R.id.imageButtonRecord);
		button.setOnClickListener(this);
	}

	void messageProcess(Message msg) {
		// message 1 carries the new picture size in arg1/arg2
		if (msg.what == 1) {
			adjVideoViewFrame(msg.arg1, msg.arg2);
		}
	}

	/**
	 * Scales the picture so that it fills the screen's shorter side and keeps its aspect ratio.
	 * For a 1920x1080 landscape screen and a 1280x960 picture, fs = 1080/960 = 1.125, which gives
	 * a 1440x1080 frame. For a 1080x1920 portrait screen, fs = 1080/1280 = 0.84375, which gives
	 * 1080x810.
	 */
	private void adjVideoViewFrame(int picWidth, int picHeight) {
		// A non-positive width leaves the current frame size unchanged.
		if (picWidth < 1)
			return;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float fs;
		if (dm.widthPixels > dm.heightPixels)
			fs = ((float) dm.heightPixels) / picHeight;
		else
			fs = ((float) dm.widthPixels) / picWidth;
		int adjWidth = (int) (picWidth * fs);
		int adjHeight = (int) (picHeight * fs);

		ViewGroup.LayoutParams rl = layoutVideoView.getLayoutParams();
		rl.width = adjWidth;
		rl.height = adjHeight;
		layoutVideoView.setLayoutParams(rl);
	}

	/**
	 * The gesture is decided on release, from displacement against the touch-down point. With move
	 * events and dx=40, dy=-10, it sends motorMotion(40, 0). With dx=3, dy=4 it counts as a tap
	 * and toggles the toolbar.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = super.onTouchEvent(event);
		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			isMoveing = false;
			prev_x = (int) event.getX();
			prev_y = (int) event.getY();
			// A zero-distance motor command on axis 0 is sent at the start of every touch.
			mClient.motorMotion(0, (byte) 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int dx = ((int) event.getX()) - prev_x;
			int dy = ((int) event.getY()) - prev_y;
			// Movement under 5 px on both axes counts as a tap even if move events arrived.
			if (Math.abs(dx) < 5 && Math.abs(dy) < 5) {
				isMoveing = false;
			}
			if (isMoveing) {
				isMoveing = false;
				// The larger axis wins; a tie goes to the vertical branch with axis code 1.
				if (Math.abs(dx) > Math.abs(dy)) {
					mClient.motorMotion(dx, (byte) 0);
				} else {
					mClient.motorMotion(dy, (byte) 1);
				}
			} else {
				if (View.INVISIBLE == videoLayout.getVisibility())
					videoLayout.setVisibility(View.VISIBLE);
				else
					videoLayout.setVisibility(View.INVISIBLE);

			}
			break;
		case MotionEvent.ACTION_MOVE:
			isMoveing = true;
			break;
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageButtonExit:
			this.finish();
			break;
		case R.id.imageButtonMic:
			// The button's selected state holds the toggle, and its icon is swapped to match
			// before the view is told.
			if (v.isSelected()) {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(
						R.drawable.videoview_mic));
				v.setSelected(false);
				mView.enableMicrophone(false);
			} else {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(
						R.drawable.videoview_mic_enable));
				v.setSelected(true);
				mView.enableMicrophone(true);
			}
			break;
		case R.id.imageButtonPlayback:
			if (v.isSelected()) {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(
						R.drawable.videoview_playback));
				v.setSelected(false);
				mView.enableVoice(false);
			} else {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(
						R.drawable.videoview_playback_enable));
				v.setSelected(true);
				mView.enableVoice(true);
			}
			break;
		case R.id.imageButtonPhoto:
			Calendar cal = Calendar.getInstance();
			// The name is a fixed prefix plus local time; Calendar.MONTH counts from 0, hence the
			// +1.
			String finame = String.format("拍照%04d-%d-%d %d:%d:%d.jpg",
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
					cal.get(Calendar.DAY_OF_MONTH),
					cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
					cal.get(Calendar.SECOND));
			// Snapshots go under a per-device photo directory keyed by clientCfg.strcid.
			mView.SaveImage(FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid) + "/"+finame);

			Vibrator vt = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
			// The pattern {0, 50} with repeat -1 gives one 50 ms buzz straight away as feedback.
			vt.vibrate(new long[] { 0, 50 }, -1);

			break;
		case R.id.imageButtonRecord:
			// Selected means a recording is running, so this branch stops it.
			if (v.isSelected()) {
				ImageButton ib = (ImageButton) v;
				ib.setImageDrawable(getResources().getDrawable(
						R.drawable.videoview_record));
				v.setSelected(false);
				mView.fileRecorderClose();
			} else {
				ImageButton ib = (ImageButton) v;
				ib.setImageDrawable(getResources().getDrawable(
						R.drawable.videoview_record_enable));
				v.setSelected(true);
				cal = Calendar.getInstance();
				finame = String.format("录像%04d-%d-%d %d:%d:%d.avi",
						cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
						cal.get(Calendar.DAY_OF_MONTH),
						cal.get(Calendar.HOUR_OF_DAY),
						cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
				// When fileRecorder reports failure, the icon and selected state are reverted, so
				// the button still shows "not recording".
				if (!mView.fileRecorder(FilePathManager
						.getCamVideoPath(mClient.clientCfg.strcid) + "/" + finame)) {
					ib.setImageDrawable(getResources().getDrawable(
							R.drawable.videoview_record));
					v.setSelected(false);
				}

			}
			break;
		}
	}

	private void releaseSleep() {
		// The isHeld guard matters because onPause and onDestroy both call this, and releasing an
		// unheld reference-counted wake lock throws.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Holds a full wake lock while the activity is in front; onPause releases it and onResume
	 * takes it again.
	 */
	private void CloseSleep() {
		powerManager = (PowerManager) getSystemService(Service.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
		wakeLock.acquire();

	}

	private void hideStatusBar() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 隐藏状态栏

	}

	/**
	 * Runs when the activity handles configuration changes itself; only the GL view is told the
	 * new screen size here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// 在这里执行屏幕旋转时候的操作
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		mView.viewAdjust(dm.widthPixels, dm.heightPixels);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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
		// Re-acquires only when not held, so the count stays at one after onPause released it.
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

}
