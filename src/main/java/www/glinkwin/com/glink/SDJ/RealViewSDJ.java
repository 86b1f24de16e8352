/*
 * Shows the live video of one device, picked by its position in the client group, and turns
 * touches on its buttons into commands for that device. Mode buttons send one command on press,
 * while direction buttons resend theirs every 100 ms for as long as they are held. onCreate builds
 * the video view and wires the touches, then starts a 500 ms polling thread that posts message 3
 * while a recording runs. messageProcess runs on the main thread and either refreshes the REC
 * timer or resizes the video area. The wake lock is dropped in onStop, taken again in onRestart
 * and dropped in onDestroy, which also ends the polling thread through isEdit.
 */
package www.glinkwin.com.glink.SDJ;

import ObveRa.AppConfig;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.realvideo.SYWRealVideoViewSSUDP2DGL;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;

/**
 * Live video screen for one device. It also sends cleaning-mode and direction commands, and
 * handles voice, mic, snapshot and recording. The screen is kept awake while it is shown.
 */
public class RealViewSDJ extends Activity implements View.OnTouchListener {
	/**
	 * Id of the view last pressed down. The repeat runnable reads it to choose the direction
	 * command, and ACTION_UP uses it to clear the pressed look.
	 */
	private int actionId;
	private byte door_op_sts;
	private byte door_pos_sts;
	private byte ac_power_sts;
	private byte bt_power_sts;
	private TextView labelACPowerSts, labelBTPowerSts;
	private TextView labelDoorSts;
	/**
	 * True while a recording is on, and the polling thread posts timer updates only then. It is
	 * volatile because the main thread writes it and the polling thread reads it.
	 */
	private volatile boolean isRun = false;
	/**
	 * Set in onDestroy to end the polling thread's loop. It is volatile for the same cross-thread
	 * reason.
	 */
	private volatile boolean isEdit = false;
	/**
	 * Copied from the device's start/stop status when the screen opens.
	 */
	public byte clearRun = 0;

	SYWRealVideoViewSSUDP2DGL mView;
	private TextView textRecordDate;
	private Handler handler;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	RelativeLayout layoutVideoView;
	FFmpeg decoder;

	SSUDPClient mClient;
	private ImageView img1, img2, img3, img4, img5;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowStyleUtils.setWindowStyle(this, true, AppConfig.titleColor);
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int devicePosition = getIntent().getIntExtra("device_position", 0);
		// If objectOfIndex throws, the screen closes before any view, handler or wake lock is set
		// up.
		try {
			this.mClient = SSUDPClientGroup.objectOfIndex(devicePosition);
		} catch (Exception e) {
			this.finish();
			return;
		}
		setContentView(R.layout.real_view_smart_door);
		layoutVideoView = (RelativeLayout) findViewById(R.id.videoviewsmartdoor);
		textRecordDate = (TextView) findViewById(R.id.textRecordDate);
		findViewById(R.id.imageButtonPlayback).setOnTouchListener(this); // voice
		findViewById(R.id.imageButtonMic).setOnTouchListener(this); // mic
		((ImageButton) findViewById(R.id.imageButtonPhoto))
				.setOnTouchListener(this);// photo
		((ImageButton) findViewById(R.id.imageButtonRecord))
				.setOnTouchListener(this);// record
		// The video view is sized to the full display. It is added at index 0, so the other
		// controls in the layout draw above it.
		mView = new SYWRealVideoViewSSUDP2DGL(RealViewSDJ.this, handler,
				this.mClient, dm.widthPixels, dm.heightPixels, true, true);
		layoutVideoView.addView(mView, 0);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		params.setMargins(0, 0, 0, 0);
		mView.setLayoutParams(params);
		// Sizes the container for a 1280x960 frame until message 1 reports the real size. On a
		// 1080-pixel-wide display this gives 1080 x 810.
		adjVideoViewFrame(1280, 960);

		findViewById(R.id.title).setBackgroundColor(
				Color.parseColor(AppConfig.titleColor));

		// Created here on the main thread, so every message, including those from the polling
		// thread, is handled where views may be touched.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				messageProcess(msg);
				super.handleMessage(msg);
			}
		};
		// 防止休眠
		CloseSleep();
		findViewById(R.id.imageButtonBack).setOnTouchListener(this);
		findViewById(R.id.LinearLayoutLocal).setOnTouchListener(this);// 自动
		findViewById(R.id.LinearLayoutEmphases).setOnTouchListener(this);
		findViewById(R.id.LinearLayoutBorder).setOnTouchListener(this);
		findViewById(R.id.linearLayoutStrengthenSuction).setOnTouchListener(
				this);// 增强
		findViewById(R.id.linearLayoutCharge).setOnTouchListener(this);// 自充
		img1 = (ImageView) findViewById(R.id.LinearLayoutLocal_img);
		img2 = (ImageView) findViewById(R.id.LinearLayoutEmphases_img);
		img3 = (ImageView) findViewById(R.id.LinearLayoutBorder_img);
		img4 = (ImageView) findViewById(R.id.linearLayoutStrengthenSuction_img);
		img5 = (ImageView) findViewById(R.id.linearLayoutCharge_img);

		findViewById(R.id.doorpanel_stop).setOnTouchListener(this);
		findViewById(R.id.doorpanel_up).setOnTouchListener(this);
		findViewById(R.id.doorpanel_left).setOnTouchListener(this);
		findViewById(R.id.doorpanel_right).setOnTouchListener(this);
		this.labelACPowerSts = (TextView) findViewById(R.id.textViewACPower);
		this.labelDoorSts = (TextView) findViewById(R.id.textViewDoorSts);
		this.labelBTPowerSts = (TextView) findViewById(R.id.textViewBattSts);

		clearRun = this.mClient.sdjDevice.sts_startstop;
		// Wakes every 500 ms until onDestroy sets isEdit, and posts message 3 only while
		// recording. The REC label therefore updates about twice a second, and this thread never
		// touches views itself.
		new Thread() {
			public void run() {
				while (!isEdit) {
					delayms(500);
					if (isRun) {
						handler.sendEmptyMessage(3);
					}
				}
			}
		}.start();
	}

	/**
	 * Sleeps on the calling thread. An interrupt only prints the trace and returns early, so the
	 * polling loop keeps going.
	 */
	void delayms(int delay) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The null check is needed because onCreate can finish early, before CloseSleep runs. In that
	 * case onDestroy still arrives with no wake lock. After onStop the lock is no longer held.
	 */
	private void releaseSleep() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * FULL_WAKE_LOCK keeps the screen and backlight on. It is released in onStop and taken again
	 * in onRestart, and released in onDestroy.
	 */
	private void CloseSleep() {
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"Bklight Lock");
		wakeLock.acquire();
	}

	/**
	 * requestWindowFeature only takes effect if it is called before setContentView.
	 */
	private void hideStatusBar() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Rescales the video view to the new display size, for example after a rotation. The container
	 * height set by adjVideoViewFrame stays as it was.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mView.viewAdjust(dm.widthPixels, dm.heightPixels);
	}

	@Override
	protected void onStop() {
		releaseSleep();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		wakeLock.acquire();
	}

	@Override
	protected void onDestroy() {
		// Set before anything else so the polling thread leaves its loop after its next sleep.
		isEdit = true;
		super.onDestroy();
		releaseSleep();
	}

	/**
	 * Drawable to put back on the next ACTION_UP. Only the photo button sets it, so its pressed
	 * icon reverts on release. A value of 0 means there is nothing to restore.
	 */
	private int sourceid = 0;
	final Handler timerHandle = new Handler();
	/**
	 * Sends the command for the held direction button and reposts itself after 100 ms. For the
	 * stop button it sends nothing but still reposts. It stops when ACTION_UP or ACTION_CANCEL
	 * removes it, or when the client is found disconnected.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (mClient.isConnected) {
				switch (actionId) {
				case R.id.doorpanel_stop:
					break;
				case R.id.doorpanel_up:
					SDJCtrl.SDJClearUp(mClient);
					break;
				case R.id.doorpanel_left:
					SDJCtrl.SDJClearLeft(mClient);
					break;
				case R.id.doorpanel_right:
					SDJCtrl.SDJClearRight(mClient);
					break;
				}
				timerHandle.postDelayed(this, 100);
			}
		}
	};

	/**
	 * Mode, back, voice, mic, photo and record buttons act once on ACTION_DOWN and return early.
	 * Direction and stop buttons fall through to start the repeat. ACTION_UP and ACTION_CANCEL
	 * restore images and cancel any repeat. Every path returns true, so the view keeps getting the
	 * rest of the gesture.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		super.onTouchEvent(event);
		int action = event.getAction();
		float xposition = event.getX();
		float yposition = event.getY();
		if (action == MotionEvent.ACTION_DOWN) {// 按下事件
			actionId = v.getId();

			switch (actionId) {

			case R.id.LinearLayoutLocal:
				img1.setImageResource(R.drawable.linearlayout_local_img_of);
				SDJCtrl.SDJClearStart(mClient, (byte) 0x01, true);
				return true;

			case R.id.LinearLayoutEmphases:
				img2.setImageResource(R.drawable.linearlayout_emphases_img_of);
				SDJCtrl.SDJCLocal(mClient);
				return true;

			case R.id.LinearLayoutBorder:
				img3.setImageResource(R.drawable.linearlayout_border_img_of);
				SDJCtrl.SDJCBorder(mClient);
				return true;

			case R.id.linearLayoutStrengthenSuction:
				img4.setImageResource(R.drawable.linearlayout_strengthen_suction_img_of);
				SDJCtrl.SDJCStrengthenSuction(mClient);
				return true;

			case R.id.linearLayoutCharge:
				img5.setImageResource(R.drawable.linearlayout_charge_img_of);
				SDJCtrl.SDJCharge(mClient);
				return true;
			// Back Button
			case R.id.imageButtonBack:
				finish();
				return true;

			// voice
			case R.id.imageButtonPlayback:
				// The view's selected state is the on/off toggle, so each tap flips it together
				// with the icon and the audio setting.
				if (v.isSelected()) {
					((ImageButton) v).setImageDrawable(getResources()
							.getDrawable(R.drawable.videoview_playback));
					v.setSelected(false);
					mView.enableVoice(false);
				} else {
					((ImageButton) v).setImageDrawable(getResources()
							.getDrawable(R.drawable.videoview_playback_of));
					v.setSelected(true);
					mView.enableVoice(true);
				}
				return true;
			// mic
			case R.id.imageButtonMic:
				if (v.isSelected()) {
					((ImageButton) v).setImageDrawable(getResources()
							.getDrawable(R.drawable.videoview_mic));
					v.setSelected(false);
					mView.enableMicrophone(false);
				} else {
					((ImageButton) v).setImageDrawable(getResources()
							.getDrawable(R.drawable.videoview_mic_of));
					v.setSelected(true);
					mView.enableMicrophone(true);
				}
				return true;
			// take photo
			case R.id.imageButtonPhoto:

				// Saves the current frame as a JPEG in the device's photo folder. The file is
				// named with the time in seconds as 8 hex digits, so 1700000000 s gives
				// 6553f100.jpg.
				FilePathManager.getInstance().initUsrPath(
						this.mClient.clientCfg.strcid);
				((ImageButton) v).setImageDrawable(getResources().getDrawable(
						R.drawable.v_photo_of));
				sourceid = R.drawable.v_photo;
				Calendar cd = Calendar.getInstance();
				long tm = cd.getTimeInMillis();
				String pn = String.format("%08x.jpg", tm / 1000);
				mView.SaveImage(FilePathManager.getCamPhotoPath(
						this.mClient.clientCfg.strcid) + "/" + pn);

				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				// No delay, then one 50 ms vibration; -1 means the pattern does not repeat.
				vibrator.vibrate(new long[] { 0, 50 }, -1);
				Toast t = null;
				t = Toast.makeText(this, getString(R.string.RealViewToast),
						Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				return true;

			// record file
			case R.id.imageButtonRecord:

				// Selected means recording. Turning it on sets isRun so the polling thread feeds
				// the REC label, and turning it off clears isRun before closing the file.
				if (v.isSelected()) {
					((ImageButton) v).setImageDrawable(getResources()
							.getDrawable(R.drawable.v_record));
					v.setSelected(false);
					isRun = false;
					mView.fileRecorderClose();
				} else {
					((ImageButton) v).setImageDrawable(getResources()
							.getDrawable(R.drawable.v_record_of));
					v.setSelected(true);
					isRun = true;
					Calendar c = Calendar.getInstance();
					long time = c.getTimeInMillis();
					String fn = String.format("%08x", time / 1000);

					FilePathManager.getInstance().initUsrPath(
							this.mClient.clientCfg.strcid);
					// If the .avi cannot be opened, the button goes back to unselected. Only when
					// it opens is a .jpg with the same base name saved beside it.
					if (mView.fileRecorder(FilePathManager
							.getCamVideoPath(this.mClient.clientCfg.strcid)
							+ "/" + fn + ".avi") == false) {
						((ImageButton) v).setImageDrawable(getResources()
								.getDrawable(R.drawable.videoview_record));
						v.setSelected(false);
						return true;
					}
					mView.SaveImage(FilePathManager
							.getCamVideoPath(this.mClient.clientCfg.strcid)
							+ "/" + fn + ".jpg");
				}
				return true;
			// These fall through to the repeat code below, and the runnable sends their commands.
			case R.id.doorpanel_up:
			case R.id.doorpanel_left:
			case R.id.doorpanel_right:
				break;

			case R.id.doorpanel_stop:// stop
				// Stop sends its command once on press. It then also runs the repeat code, whose
				// runnable sends nothing for it.
				SDJCtrl.SDJClearStart(mClient, (byte) 0x02, false);
				break;

			default:
				return true;
			}
			// direction and stop buttons repeat while held
			if (actionId != 0) {
				// The first run comes after 50 ms and later ones every 100 ms. The pressed state
				// is set by hand so the button looks held while its repeat runs.
				timerHandle.postDelayed(runnable, 50);
				findViewById(actionId).setPressed(true);
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (actionId != 0)
				findViewById(actionId).setPressed(false);
			// Releasing any button, or a cancelled gesture, cancels a pending repeat.
			timerHandle.removeCallbacks(runnable);
			if (sourceid != 0) {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(
						sourceid));
				sourceid = 0;
			}

			// Mode buttons get their normal images back when released.
			switch (v.getId()) {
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
			}
		}
		return true;
	}

	/**
	 * Message 1 carries the video frame size in arg1 and arg2. Message 3 comes from the polling
	 * thread while recording.
	 */
	void messageProcess(Message msg) {
		Bundle bundle = msg.getData();
		byte[] user_data;
		switch (msg.what) {
		case 0:
			user_data = bundle.getByteArray("DOOR_READ");
			break;
		case 1: {
			adjVideoViewFrame(msg.arg1, msg.arg2);
		}
			break;
		case 3:
			if (mView.isFileRecord()) {
				if (textRecordDate.getVisibility() != View.VISIBLE)
					textRecordDate.setVisibility(View.VISIBLE);
				long sec = mView.getRecordTimes();
				// Splits the recorded seconds into hours, minutes and seconds, so 3725 s shows
				// REC:01:02:05.
				String recordState = String.format("REC:%02d:%02d:%02d",
						sec / 3600, (sec % 3600) / 60, (sec % 60));

				textRecordDate.setText(recordState);
			} else {
				if (textRecordDate.getVisibility() == View.VISIBLE)
					textRecordDate.setVisibility(View.INVISIBLE);
			}
			break;

		}

	}

	void updataDoorLabel() {
	}

	/**
	 * A width below 1 is ignored, which also avoids dividing by zero. The container is made as
	 * wide as the display and as tall as the frame scaled by the same factor, so the aspect ratio
	 * is kept. For example, 640x480 on a 720-wide display gives a scale of 1.125 and a height of
	 * 540.
	 */
	private void adjVideoViewFrame(int width, int height) {
		if (width < 1)
			return;
		// adjust viewContainer frame;
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mView.viewAdjust(dm.widthPixels, dm.heightPixels);
		float scale;
		scale = ((float) dm.widthPixels) / width;

		ViewGroup.LayoutParams lp = layoutVideoView.getLayoutParams();
		lp.width = dm.widthPixels;
		lp.height = (int) (height * scale);
		layoutVideoView.setLayoutParams(lp);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
