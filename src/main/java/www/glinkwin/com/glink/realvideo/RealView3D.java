/*
 * Plays one remote device's live video in a full-screen 3D GL view, with the same toolbar,
 * snapshot, recording and wake-lock handling as the 2D activity. Touch drives the view instead of
 * a motor. Each move event rotates the view by half the finger's step. Two touch-downs within 300
 * ms switch the view between its original and 3D modes through mView.uiHandler. On release, a fast
 * horizontal flick sets a small rotation, a slow drag stops it, and a tap toggles the toolbar.
 * Messages the view posts to the Handler are ignored.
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
import java.util.Date;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.SYWMedia.SYWMediaRecord;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;

public class RealView3D extends Activity implements View.OnClickListener{

	private LinearLayout videoLayout;
	private boolean isExit = false;
	private boolean isMoveing = false;
	/**
	 * prev_x/prev_y keep the touch-down point for the release test, while prev_rx/prev_ry follow
	 * the last move event for incremental rotation.
	 */
	private float prev_x = 0;
	private float prev_y = 0;
	private float prev_rx = 0;
	private float prev_ry = 0;
	/**
	 * Time in ms of the last ACTION_DOWN, used both for double-tap detection and for flick speed.
	 */
	private long touchDate = 0;
	/**
	 * Becomes 1 after SHOW_3D_MODE is sent and 0 after SHOW_ORG_MODE.
	 */
	private int showmode = 0;
	private int doubleClick = 0;

	RelativeLayout layoutVideoView;
	SYWRealVideoViewSSUDP3DGL mView;
	SSUDPClient mClient;

	SYWMediaRecord fileRecord;
	FFmpeg decoder;

	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		hideStatusBar();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Falls back to device index 0 when the extra is absent.
		int position = getIntent().getIntExtra("device_position", 0);
		setContentView(R.layout.real_view);
		videoLayout = (LinearLayout) findViewById(R.id.videoview_tool_layout);
		layoutVideoView = (RelativeLayout) findViewById(R.id.videoview);

		mClient = SSUDPClientGroup.objectOfIndex(position);
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				messageProcess(msg);
				super.handleMessage(msg);
			}

		};

		mView = new SYWRealVideoViewSSUDP3DGL(this, handler, mClient,
				dm.widthPixels, dm.heightPixels);
		layoutVideoView.addView(mView, 0);

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(-1, -1);
		// The view is given the exact screen size, and onConfigurationChanged updates it on
		// rotation.
		p.width = dm.widthPixels;
		p.height = dm.heightPixels;
		p.setMargins(0, 0, 0, 0);
		mView.setLayoutParams(p);
		// wakeLock is created here, and onResume dereferences it.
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

	/**
	 * Messages from the view are dropped, so the frame is not rescaled to the picture size.
	 */
	void messageProcess(Message msg) {
	}

	public boolean onTouchEvent(MotionEvent event) {

		boolean ret = super.onTouchEvent(event);
		int action = event.getAction();
		// One timestamp per event serves both the double-tap check and the flick timing.
		Date date = new Date();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			long curDate = date.getTime();
			// a second touch within 300 ms toggles the view mode
			if (curDate - touchDate < 300) {
				if (showmode == 0) {
					showmode = 1;
					mView.uiHandler.sendEmptyMessage(SYWRealVideoViewSSUDP3DGL.SHOW_3D_MODE);
				} else {
					showmode = 0;
					mView.uiHandler.sendEmptyMessage(SYWRealVideoViewSSUDP3DGL.SHOW_ORG_MODE);
				}
			}
			// Updated on every touch-down, so taps at t, t+200 and t+400 ms toggle the mode twice.
			touchDate = curDate;
			isMoveing = false;
			prev_x = event.getX();
			prev_y = event.getY();
			prev_rx = prev_x;
			prev_ry = prev_y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float dx = event.getX() - prev_x;
			float dy = event.getY() - prev_y;
			dy = prev_y;
			// Horizontal travel under 100 px counts as a tap regardless of any move events.
			if (Math.abs(dx) < 100) {
				isMoveing = false;
			}
			if (isMoveing) {
				isMoveing = false;
				Long now = date.getTime();
				// Speed is measured in px per ms since touch-down. For dx=-300 over 150 ms, the
				// speed is 2.0, which is above 1.5, so setRotate(0.01f) is called; a leftward
				// flick gives the positive value. For dx=300 over 400 ms, the speed is 0.75, so
				// the rotation is set to 0.
				if (Math.abs(dx) / ((now - touchDate)) > 1.5f) {
					if (dx < 0) {
						mView.setRotate(0.01f);
					} else
						mView.setRotate(-0.01f);
				} else {
					mView.setRotate(0.00f);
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
			// The delta is taken from the previous move position, not touch-down, and halved; a 20
			// px step turns by 10.
			mView.touchMoved((event.getX() - prev_rx) / 2,
					(event.getY() - prev_ry) / 2);
			prev_rx = event.getX();
			prev_ry = event.getY();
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
			String finame = String.format("拍照%04d-%d-%d %d:%d:%d.jpg",
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
					cal.get(Calendar.DAY_OF_MONTH),
					cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
					cal.get(Calendar.SECOND));
			mView.SaveImage(FilePathManager
					.getCamPhotoPath(mClient.clientCfg.strcid)
					+ "/"
					+ finame);
			Vibrator vt = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
			vt.vibrate(new long[] { 0, 50 }, -1);

			break;
		case R.id.imageButtonRecord:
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

	/**
	 * The isHeld guard keeps the call from onPause followed by onDestroy from releasing twice.
	 */
	private void releaseSleep() {

		if (wakeLock.isHeld()) {
			wakeLock.release();
		}

	}

	private void CloseSleep() {

		powerManager = (PowerManager) getSystemService(Service.POWER_SERVICE);
		// The lock is taken in onCreate before onResume first checks it.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
		// Keeps the screen on while viewing; onPause releases it and onResume takes it again.
		wakeLock.acquire();

	}

	private void hideStatusBar() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 隐藏状态栏

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// 在这里执行屏幕旋转时候的操作

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The GL view and its container are both resized to the new screen before the view
		// recomputes its rendering size.
		ViewGroup.LayoutParams lp = mView.getLayoutParams();

		lp.width = dm.widthPixels;
		lp.height = dm.heightPixels;
		mView.setLayoutParams(lp);

		lp = layoutVideoView.getLayoutParams();
		lp.width = dm.widthPixels;
		lp.height = dm.heightPixels;
		layoutVideoView.setLayoutParams(lp);

		mView.viewAdjust(dm.widthPixels, dm.heightPixels);

	}

	@Override
	protected void onDestroy() {
		// Releases the wake lock, if still held, before the activity is torn down.
		releaseSleep();
		super.onDestroy();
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
		// Re-acquires only when onPause released the lock, so it is never held twice.
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}


}
