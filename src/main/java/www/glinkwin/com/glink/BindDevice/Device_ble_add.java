/*
 * Collects the router SSID and password and a device name, stores them in Param together with the
 * router's BSSID, and starts Device_bind_now. At start the SSID field is filled from the phone's
 * current Wi-Fi connection, and later from the spinner of scanned networks that allItems backs.
 * allItems and allItemsBSSID are parallel lists kept aligned by index, so getBSSID can find the
 * BSSID for an SSID by its position. Whatever result Device_bind_now returns, this screen
 * finishes.
 */
package www.glinkwin.com.glink.BindDevice;

import ObveRa.AppConfig;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.usrmgr.WifiMgr;

// 添加门口机
public class Device_ble_add extends Activity implements View.OnClickListener
{

	private boolean reConnect;
	private boolean checkBleConfig;
	private boolean firstNoSelect;
	private boolean run;
	private boolean configBle;
	private boolean isBle;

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
	private ArrayList<String> cidArray;

	Handler handler;
	AlertDialog mAlertDialog;

	private WifiManager wifiManager;

	private String TAG = "DeviceBleAdd";
	/**
	 * Spinner entries; allItemsBSSID holds the matching BSSID at the same index.
	 */
	private List<String> allItems;
	private List<String> allItemsBSSID;

	private String linkssid;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_bind);
		WindowStyleUtils.setWindowStyle(this, false, AppConfig.titleColor);

		final RelativeLayout layoutTitle = (RelativeLayout) findViewById(R.id.layoutTitle);

		layoutTitle.setBackgroundColor(Color.parseColor(AppConfig.titleColor));

		initView();
		initWifiList();

	}

	private void scanWifi()
	{
		// Results come from the system's latest completed scan; the startScan call just before is
		// not awaited.
		List<ScanResult> list = wifiManager.getScanResults();
		allItems = new ArrayList<>();
		allItemsBSSID = new ArrayList<>();

		// Index 0 is a fixed label entry paired with a constant BSSID, so both lists keep the same
		// length and stay aligned.
		allItems.add("Wi-Fi");
		allItemsBSSID.add("88:88:88:88:88:88");
		for (int i = 0; i < list.size(); i++)
		{
			allItems.add(list.get(i).SSID);
			// BSSIDs are stored in lower case because getBSSID turns letters into values by
			// subtracting 87 ('a' - 10).
			allItemsBSSID.add(list.get(i).BSSID.toLowerCase());
		}

	}

	private ArrayAdapter<String> wifiadapter;

	private void initWifiList()
	{

		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		wifiManager.startScan();
		scanWifi();

		wifiadapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, allItems);
		wifiadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		wifiList.setAdapter(wifiadapter);

		wifiadapter.notifyDataSetChanged();


		wifiList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position,
									   long id)
			{
				// The spinner reports its initial selection (position 0) once it is set up.
				// Skipping that first callback keeps the connected SSID already written into
				// edit_ssid.
				if (firstNoSelect)
				{
					firstNoSelect = false;
				} else
				{
					edit_ssid.setText((allItems.get(position)).toString());
				}
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		Handler mHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				if (msg.what == 0)
				{
					edit_ssid.setText(linkssid);
				}
			}
		};

		Map address = new HashMap<>();

		// The connected network's SSID goes into the field and is appended to both lists, so
		// getBSSID finds it even when the scan missed it.
		if (WifiMgr.getWifiSSID(this, address))
		{
			linkssid = (String) address.get("ssid");
			edit_ssid.setText(linkssid);


			allItems.add(linkssid);
			allItemsBSSID.add((String) address.get("bssid"));
		}
	}

	private void initView()
	{
		tv_back = (TextView) findViewById(R.id.back);
		edit_name = (EditText) findViewById(R.id.edit_name);
		edit_ssid = (EditText) findViewById(R.id.edit_ssid);
		edit_wifipwd = (EditText) findViewById(R.id.edit_wifipwd);
		wifiList = (Spinner) findViewById(R.id.edit_ssidlist);
		tv_back.setOnClickListener(this);
		findViewById(R.id.btn_bind).setOnClickListener(this);
		edit_wifipwd.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

		edit_ssid.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);

		firstNoSelect = true;
	}


	/**
	 * Finds the first entry whose SSID equals ssid and packs its "xx:xx:..." BSSID text into 6
	 * bytes; if no entry matches, the array is returned as allocated. With duplicate SSIDs the
	 * earliest entry wins, which puts scan results ahead of the appended current connection.
	 */
	private byte[] getBSSID(String ssid)
	{
		byte[] mac = new byte[6];

		for (int i = 0; i < allItems.size(); i++)
		{
			if (allItems.get(i).equals(ssid))
			{
				byte[] bssidBytes = allItemsBSSID.get(i).getBytes();

				for (int j = 0, m = 0; j < bssidBytes.length; j++)
				{
					if (bssidBytes[j] == ':')
					{
						continue;
					}

					// Digits are turned into 0–9 first, so the > '9' test that follows only
					// catches letters; for example 'a' (97) - 87 = 10.
					if (bssidBytes[j] <= '9')
					{
						bssidBytes[j] -= 48;    // 0 - 9
					}
					if (bssidBytes[j] > '9')
					{
						bssidBytes[j] -= 87;    // a - z
					}

					// Two nibbles make one byte: "a4" gives (10 << 4) | 4 = 0xa4. A ':' right
					// after a single digit closes a one-digit group instead.
					mac[m] = bssidBytes[j];
					if (++j >= bssidBytes.length)
					{
						break;
					}

					if (bssidBytes[j] == ':')
					{
						m++;
					} else
					{
						if (bssidBytes[j] <= '9')
						{
							bssidBytes[j] -= 48;    // 0 - 9
						}
						if (bssidBytes[j] > '9')
						{
							bssidBytes[j] -= 87;    // a - z
						}
						mac[m] <<= 4;
						mac[m] |= bssidBytes[j] & 0x0f;
						m++;
					}
					// Stops after six bytes even if more text follows.
					if (m == 6)
					{
						break;
					}
				}
				break;
			}
		}

		return mac;
	}

	@Override
	public void onStop()
	{
		run = false;
		super.onStop();
	}


	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back:
				finish();
				break;
			case R.id.btn_bind://点击保存配置
				strssid = edit_ssid.getText().toString();
				strwifipwd = edit_wifipwd.getText().toString();

				devicename = edit_name.getText().toString();

				// Rejects an SSID shorter than 2, a password shorter than 6 or an empty name; it
				// shows a toast and the screen stays open.
				if (strssid.length() < 2)
				{
					Toast.makeText(this, getString(R.string.str_netssid_input), Toast.LENGTH_LONG).show();
				} else if (strwifipwd.length() < 6)
				{
					Toast.makeText(this, getString(R.string.str_netwifipwd_input), Toast.LENGTH_LONG).show();
				} else if (devicename.length() < 1)
				{
					Toast.makeText(this, getString(R.string.str_devicename_null), Toast.LENGTH_LONG).show();
				} else
				{

					// Param is the only way these values reach Device_bind_now, so it must be
					// filled before that activity starts.
					Param.devName = devicename;
					Param.ssid = strssid;
					Param.psk = strwifipwd;

					Param.bssid = getBSSID(strssid);

					// onActivityResult finishes this screen for any request or result code.
					startActivityForResult(new Intent(this, Device_bind_now.class), 128);

				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		finish();
	}
}
