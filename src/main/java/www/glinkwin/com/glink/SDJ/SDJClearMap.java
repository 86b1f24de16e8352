/*
 * Shows one device's cleaning map and redraws it as map data arrives. onCreate hands the client's
 * mapCells to MapView, empties mapCellsOld, registers a stream listener with the client group and
 * draws once. The listener asks for device info after a connect acknowledgement and redraws on map
 * replies. The listener and wake lock are dropped in onStop and taken back in onRestart.
 */
package www.glinkwin.com.glink.SDJ;

import ObveRa.AppConfig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

public class SDJClearMap extends Activity {
	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;
	private static final String TAG = "SDJClearMap";
	private Context ctx;
	private int devicePosition;
	private SSUDPClient mClient;
	private MapView mapView;
	private TextView btn_back;
	public Handler handler;
	TextView[] textViews = new TextView[7];
	Switch[] switches = new Switch[7];

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdj_clear_map);

		WindowStyleUtils.setWindowStyle(this, true, AppConfig.titleColor);
		findViewById(R.id.title).setBackgroundColor(
				Color.parseColor(AppConfig.titleColor));
		// 防止休眠
		CloseSleep();

		final Intent intent = getIntent();
		devicePosition = intent.getIntExtra("device_position", 0);
		mClient = SSUDPClientGroup.objectOfIndex(devicePosition);
		btn_back = (TextView) findViewById(R.id.back);
		

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SDJClearMap.this.finish();
			}
		});
		ctx = this;

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setMapList(mClient.mapCells);
		// Removes entries from the front until none are left, so mapCellsOld is empty when the map
		// first draws.
		while (mClient.mapCellsOld.size() >= 1) {
			mClient.mapCellsOld.remove(0);
		}

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				messageProcess(msg);
				super.handleMessage(msg);
			}
		};
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(
				mOnStreamRecvedListener);
		mapView.update();
	}

	private void CloseSleep() {
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"Bklight Lock");
		wakeLock.acquire();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onCreate always calls CloseSleep, so wakeLock is set by the time this runs; after onStop
		// it is no longer held.
		if (wakeLock.isHeld())
			wakeLock.release();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(
				mOnStreamRecvedListener);
		// Matches the release in onStop, so the lock is held again whenever the screen is visible.
		wakeLock.acquire();
	}

	@Override
	protected void onStop() {
		// Unregistering here stops redraws once the screen is no longer visible; the screen may
		// sleep then too.
		SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(
				mOnStreamRecvedListener);
		// Every onStop follows an onCreate or an onRestart, and both acquire the lock, so it is
		// held here.
		wakeLock.release();
		super.onStop();
	}

	private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
		@Override
		public void OnStreamRecved(SSUDPClient client) {
			if (client == null) {
				return;
			}
			switch (client.stream.type) {
			case SSUDPConst.TAGID_CONNECT_UUIDACK:
				// Once the device acknowledges the connection, its info is requested.
				SDJCtrl.SDJReadInfo(client);
				break;
			case SSUDPConst.TAGID_EXTCMD:// response
				// Extended command replies carry the command id as an int at byte 4 of the buffer.
				// Only the map-data command triggers a redraw.
				int cmdid = JCType.byte2int(client.stream.buffer, 4);

				if (cmdid == SSUDPConst.EXTCMD_MAP_DATA) {
					mapView.update();
				}
				break;

			case SSUDPConst.TAGID_TRANSMIT:// mapdata response
				// Transmitted data always triggers a redraw.
				mapView.update();
				break;
			}
		}

	};

	void messageProcess(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		}

	}
}
