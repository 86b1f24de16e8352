/*
 * Shows a swipeable pager with one page per client in the shared SSUDPClientGroup, each page
 * offering buttons that open control, map, video, file and settings screens for the selected
 * index. Client data reaches the UI on two paths: clients post messages to mhandler, and the
 * group-wide stream listener turns received packets into handler messages, so view updates run in
 * messageProcess on the main thread. Page i of cameraViews must match group index i;
 * onActivityResult compares the saved clientcnt with the new group size to add or drop a page
 * after a child screen returns. Notify packets drive firmware-version checks and message-id
 * bookkeeping, and a second back press within two seconds stops every client's video and ends the
 * process.
 */
package www.glinkwin.com.glink.SDJ;

import ObveRa.AppConfig;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.BlurTransformation;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.BindDevice.Device_add;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.IOTUpdate;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPClientNotify;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.ssudp.SSUDPUpdate;
import www.glinkwin.com.glink.ui.AppUpdate;
import www.glinkwin.com.glink.ui.Device_Setting;
import www.glinkwin.com.glink.ui.Setting;
import www.glinkwin.com.glink.ui.UpdateApp;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

public class SmartDoorMainActivity extends FragmentActivity  {
    private static final String TAG = "SmartDoorMainActivity";
    private Context context = SmartDoorMainActivity.this;
    /**
     * Set by the first back press and cleared by handler two seconds later; a second press while
     * it is true exits.
     */
    private Boolean Exit = false; // 用于双击退出程序
    private Context ctx;
    /**
     * Once true, later info notifications from any client open no further update screen; it
     * returns to false only when isNeedUpdate reports no update.
     */
    private boolean isUpdate = false;
    private RadioGroup modeGroup;
    private RadioButton radio_camera;
    private RadioButton radio_play;
    private ImageView img_setting;//设置
    private ImageView device_add;//添加摄像头
    ViewPager viewPager;
    MYViewPagerAdapter adapter;
    ArrayList<View> cameraViews = new ArrayList<View>();
	/**
	 * Group size as last seen by the pager; onActivityResult compares it with the current size to
	 * decide whether a page must be removed or appended.
	 */
	private int clientcnt;
    AppUpdate appUpdate;
    SSUDPClientNotify notify;
    private SSUDPUpdate ssudpUpdate;
    private SSUDPClientGroup ssudpClientGroup;
    /**
     * curselect is the index of the visible page and also the group index sent to child screens as
     * "device_position".
     */
    private TextView name; private int curselect = 0;
    private SSUDPClient delclient = null;
	private ImageView showhImg;
	/**
	 * Receives messages from every registered client and from mOnStreamRecvedListener, and routes
	 * each one to messageProcess.
	 */
	private Handler mhandler;
	MediaPlayer mp;
    @Override
    public void onResume() {
        super.onResume();
        ActivityResultCode.isLogout(this);
    }
    @Override
    protected void onDestroy() {
        // A finished instance (as when the list restarts itself) no longer hears the clients.
        SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
        // Unregisters the handler from each client so messages stop reaching this instance's
        // views.
        for(int i=0;i<SSUDPClientGroup.size();i++)
            SSUDPClientGroup.objectOfIndex(i).unregisterMsgHandle(mhandler);
        super.onDestroy();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowStyleUtils.setWindowStyle(this, true, "#00000000");
        setContentView(R.layout.activity_vsafe_main);
        final LinearLayout ll = (LinearLayout)findViewById(R.id.activity_vsafe_back);
        DataBase.getInstance().deviceInit(SmartDoorMainActivity.this);
        // The image is blurred with radius 25 and then center-cropped; a ViewTarget is used
        // because the target is a LinearLayout, so the result is set as its background.
        Glide.with(this).load(R.drawable.doormainbk_list_vsafe).bitmapTransform(new BlurTransformation(this,  25), new CenterCrop(this)).into(new ViewTarget<View, GlideDrawable>(ll) {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                this.view.setBackground(resource.getCurrent());
            }
        });

        showhImg = (ImageView)findViewById(R.id.show_img);
        // The placeholder image is shown only when the group holds no clients.
        clientcnt = SSUDPClientGroup.size();
		if(clientcnt == 0)
			showhImg.setVisibility(View.VISIBLE);
		else
			showhImg.setVisibility(View.GONE);
        ctx = this;
        notify = new SSUDPClientNotify();

        isUpdate = false;

        ssudpUpdate = SSUDPUpdate.getInstance();


		// Created before the listener is added and before initViewPager, because both post to or
		// register this handler.
		mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				messageProcess(msg);
			}
		};
        // Registered here and removed on the double-back exit path and in onDestroy.
        SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
        
        initView();
        initViewPager();
		// Message 0 refreshes the link-status text of every page, so it is queued only after the
		// pages exist.
		mhandler.sendEmptyMessage(0);

		// When bindOldDevice returns true, the activity restarts with its own intent so the pager
		// is rebuilt from the group's new contents.
		if(DataBase.getInstance().bindOldDevice(SmartDoorMainActivity.this)) {
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
    }
    /**
     * Builds one page per client in index order, so page i shows client i, then registers mhandler
     * with each client and starts its stream with CALLTYPE_PUSH_MSG.
     */
    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.vPager);
        viewPager.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                // Tracks the visible page so the button handlers and message refreshes act on the
                // matching client.
                curselect = arg0;
                ((TextView) cameraViews.get(curselect).findViewById(R.id.name)).setText(SSUDPClientGroup.objectOfIndex(curselect).device.name);
            }

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		// Pages are created before the adapter is set so the first layout already has every page.
		for(int i=0;i<SSUDPClientGroup.size();i++) {
			addView(i);
		}

		adapter = new MYViewPagerAdapter();
        adapter.setViews(cameraViews);
        viewPager.setAdapter(adapter);

		//监听sudp数据
		for(int i=0;i<SSUDPClientGroup.size();i++) {
			SSUDPClientGroup.objectOfIndex(i).registerMsgHandle(mhandler);
		}
		//启动视频流
		for(int i=0;i<SSUDPClientGroup.size();i++) {
			SSUDPClientGroup.objectOfIndex(i).processStream(SSUDPClient.CALLTYPE_PUSH_MSG);
		}
    }
    /**
     * The page is always appended to the end of cameraViews, while pos only picks whose name is
     * shown, so callers must pass pos equal to the current page count, as initViewPager and
     * onActivityResult do.
     */
    void addView(int pos) {
        View view = LayoutInflater.from(this).inflate(R.layout.sdj_page, null);
        cameraViews.add(view);
		//设备名
		name = (TextView) view.findViewById(R.id.name);
		name.setText(SSUDPClientGroup.objectOfIndex(pos).device.name);
		ImageButton imageButtonCtrl = (ImageButton) view.findViewById(R.id.imageButtonCtrl);
		ImageButton imageButtonNav = (ImageButton) view.findViewById(R.id.imageButtonNav);
		ImageButton imageButtonVideo = (ImageButton) view.findViewById(R.id.imageButtonVideo);
		ImageButton imageButtonSet = (ImageButton) view.findViewById(R.id.imageButtonSet);

		//设置皮肤图标
		if (AppConfig.type == AppConfig.SDJ_CLEAN){
			imageButtonCtrl.setBackgroundResource(R.drawable.imagebutton_ctrl_clean);
			imageButtonNav.setBackgroundResource(R.drawable.imagebutton_nav_clean);
			imageButtonVideo.setBackgroundResource(R.drawable.imagebutton_video_clena);
			imageButtonSet.setBackgroundResource(R.drawable.imagebutton_set_clean);
		}else {
			if (AppConfig.type == AppConfig.SDJIMASS){
				imageButtonCtrl.setBackgroundResource(R.drawable.imagebutton_ctrl);
				imageButtonNav.setBackgroundResource(R.drawable.imagebutton_nav);
				imageButtonVideo.setBackgroundResource(R.drawable.imagebutton_video);
				imageButtonSet.setBackgroundResource(R.drawable.imagebutton_set);
			}}

		LinearLayout install_file = (LinearLayout) view.findViewById(R.id.camera_file);
        // Handlers on every page read curselect at click time rather than capturing this page's
        // index.
        install_file.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // With an empty group the file screen is not opened.
                    if(SSUDPClientGroup.clientArrayList.size() < 1) return;

					Intent intent = new Intent(context, FileManagerActivity.class);
                    intent.putExtra("device_position", curselect);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
		LinearLayout install_guide = (LinearLayout) view.findViewById(R.id.installation_guide);
		install_guide.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent intent = new Intent(context,GuideActivity.class);
                startActivity(intent);
			}
		});
		//工具按钮
		imageButtonCtrl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SSUDPClientGroup.objectOfIndex(curselect).isConnected) {
					return;
				}
                try {
                    if (SSUDPClientGroup.size() < 1) return;
                    // Device info is requested before the clean-task screen opens.
                    SDJCtrl.SDJReadInfo(SSUDPClientGroup.objectOfIndex(curselect));
                    Intent intent = new Intent(context,  SDJClearTask.class);
                    intent.putExtra("device_position", curselect);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
		//地图按钮
		 imageButtonNav.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SSUDPClientGroup.objectOfIndex(curselect).isConnected) {
					return;
				}
                try {
                    if (SSUDPClientGroup.size() < 1) return;
                    Intent intent = new Intent(context,  SDJClearMap.class);
                    intent.putExtra("device_position", curselect);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
	//视频按钮
		 imageButtonVideo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                final SSUDPClient client =  SSUDPClientGroup.objectOfIndex(curselect);

				if(!client.isConnected)
					return;
                try {
                    if (SSUDPClientGroup.size() < 1) return;
                    // The first two characters of the client id pick the screen: "IK" opens
                    // MapViewSDJ, anything else RealViewSDJ; an id shorter than two characters
                    // throws, is caught below, and nothing opens.
                    if((client.clientCfg.strcid.substring(0,2)).equals("IK")){
						Intent intent = new Intent(context,  MapViewSDJ.class);
						intent.putExtra("device_position", curselect);
						startActivity(intent);
                    }else{
						Intent intent = new Intent(context,  RealViewSDJ.class);
						intent.putExtra("device_position", curselect);
						startActivity(intent);
					}
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        imageButtonSet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                try {
                	if (SSUDPClientGroup.size() < 1) return;
					// clientcnt is refreshed just before settings opens, so onActivityResult
					// measures any change against the count at this moment; a deletion there
					// shrinks the group by one and the page at curselect is dropped.
					clientcnt = SSUDPClientGroup.size();
                    delclient = SSUDPClientGroup.objectOfIndex(curselect);
					Intent intent = new Intent(context,Device_Setting.class);
					intent.putExtra("device_position", curselect);
					// Every child screen uses request code 0; onActivityResult branches on
					// resultCode only.
					startActivityForResult(intent, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
  }

    /**
     * Resolves an implicit service intent to an explicit one; it returns null unless exactly one
     * service matches, so zero or several matches both yield null.
     */
    public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }
        // Get component info and create ComponentName
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);
        // Create a new intent from the old one and set the component to be explicit
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    private void setData() {

    }

    /**
     * Applies the skin to the top-bar icons and background, and wires the add-device and
     * app-settings buttons.
     */
    private void initView() {
        //添加摄像头按钮
        device_add = (ImageView) findViewById(R.id.device_add);
        //设置
        img_setting = (ImageView) findViewById(R.id.image_setting);
        final LinearLayout ll = (LinearLayout)findViewById(R.id.activity_vsafe_back);
	//设置皮肤图标
		if (AppConfig.type == AppConfig.SDJ_CLEAN){
			device_add.setImageResource(R.drawable.deviceadd_clean);
			img_setting.setImageResource(R.drawable.device_setting_omker_clean);
			ll.setBackgroundResource(R.drawable.doormainbk_list_vsafe_clean);
		}
		else{
			if (AppConfig.type == AppConfig.SDJIMASS){
				img_setting.setImageResource(R.drawable.device_setting_omker);
				ll.setBackgroundResource(R.drawable.doormainbk_list_vsafe);
			}}
        device_add.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
				delclient = null;
				// objectOfIndex is called only when clientcnt is above zero, so an empty group is
				// never indexed.
				if(clientcnt > 0)
				delclient = SSUDPClientGroup.objectOfIndex(curselect);
                Intent intent = new Intent(context,Device_add.class);
                startActivityForResult(intent, 0);
            }
        });
        img_setting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getApplication(), Setting.class);
                startActivityForResult(intent, 0);
            }
        });

    }
    /**
     * Result code 2 hands off to UsrMgr.Exit and skips the refresh; any other result resyncs the
     * pages with the group.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 2) {
            UsrMgr.Exit();
        } else {
        	int cnt = SSUDPClientGroup.size();
        	if(SSUDPClientGroup.size()==0)
        		showhImg.setVisibility(View.VISIBLE);
        	else
        		showhImg.setVisibility(View.GONE);
	        if(clientcnt!= cnt){
				// The drop is assumed to be the selected device: with clientcnt 3, cnt 2 and
				// curselect 2, page 2 is removed and curselect becomes 1; with curselect 0 it
				// stays 0.
				if(clientcnt > cnt){
					cameraViews.remove(curselect);
					if(curselect> 0)
						curselect--;
					adapter.notifyDataSetChanged();
					viewPager.setCurrentItem(curselect, false);
				}else{
					// With clientcnt 2 and cnt 3 the new page is appended at index 2 and the
					// handler is registered with all clients again.
					addView(clientcnt);
					//监听sudp数据
					for(int i=0;i<SSUDPClientGroup.size();i++) {
						SSUDPClientGroup.objectOfIndex(i).registerMsgHandle(mhandler);
					}
				}
	            adapter.notifyDataSetChanged();
			}
			// Storing the new count lets the next return compare against it; message 0 then
			// refreshes every status line.
			clientcnt = cnt;
			mhandler.sendEmptyMessage(0);
			//是否需要重启列表
			if(ActivityResultCode.restart_camera_list > 0) {
				// The flag is cleared before the restart so the new instance does not restart
				// again.
				ActivityResultCode.restart_camera_list = 0;
				Intent intent = getIntent();
				finish();
				startActivity(intent);
			}
        }
    }
	/**
	 * Shows the battery state of page child; any failure, such as child beyond the page list, is
	 * swallowed and the display stays as it was.
	 */
	void updateBattery(int child){
		try {
			ImageView battImg = (ImageView) cameraViews.get(child).findViewById(R.id.imageViewBattery);
			BattView bv = (BattView) cameraViews.get(child).findViewById(R.id.batteryView);
			if (child < SSUDPClientGroup.size()) {
				// The byte is read unsigned; 100 and above carry a level offset by 100, so 173
				// sets 73 on the BattView, while 0, 1 and 2 pick the full, mid and low icons and
				// any other value below 100 picks the empty one.
				int batt = JCType.ubyteToInt(SSUDPClientGroup.objectOfIndex(child).sdjDevice.sts_battery);
				if (batt > 99) {
					batt -= 100;
					bv.setBattery(batt);
					battImg.setVisibility(View.GONE);
					bv.setVisibility(View.VISIBLE);
				} else {
					bv.setVisibility(View.GONE);
					battImg.setVisibility(View.VISIBLE);
					switch (batt) {
						case 0:
							battImg.setImageDrawable(getResources().getDrawable(R.drawable.battfull));
							break;
						case 1:
							battImg.setImageDrawable(getResources().getDrawable(R.drawable.battmid));
							break;
						case 2:
							battImg.setImageDrawable(getResources().getDrawable(R.drawable.battlow));
							break;
						default:
							battImg.setImageDrawable(getResources().getDrawable(R.drawable.battno));
					}
				}
			}
		}catch(Exception e){};
	}
	/**
	 * Runs on the main thread for every client and listener message; msg.arg1 carries the group
	 * index of the sending client.
	 */
	private void messageProcess(Message msg) {
		Bundle b = msg.getData();
		byte by[];
		int bylen;
		switch (msg.what) {
			case 1:
				break;
			case SSUDPConst.SSUDP_MSG_EVENT:
				try {
					// The index is bounds-checked because a message can arrive after the group has
					// shrunk.
					if (msg.arg1 > -1 && msg.arg1 < SSUDPClientGroup.size()) {
						SSUDPClient client = SSUDPClientGroup.objectOfIndex(msg.arg1);
						TextView view = (TextView) cameraViews.get(msg.arg1).findViewById(R.id.linksts);
						view.setText(client.getShowMsg(this));
						SDJCtrl.SDJReadInfo(client);
					}
				} catch (Exception e) {
					e.printStackTrace();
					adapter.notifyDataSetChanged();
				}
				adapter.notifyDataSetChanged();
				try {
					if (SSUDPClientGroup.size() > 0) {
						((TextView) cameraViews.get(curselect).findViewById(R.id.name)).setText(SSUDPClientGroup.objectOfIndex(curselect).device.name);
					}
				} catch (Exception e) {
				}
				break;
			case 3:
				break;
			case -2003195392:
				// stream data: check whether the IOT device needs an update
				try {
					// The buffer comes from the TAGID_GETVER branch of mOnStreamRecvedListener;
					// ints read at offsets 4 and 8 go to checkAppUpdate, and an index above -1
					// opens UpdateApp for that client as an IOT device.
					byte[] recvBuf = b.getByteArray("stream");
					int value = JCType.byte2int(recvBuf, 4);
					int len = JCType.byte2int(recvBuf, 8);
					int index = IOTUpdate.getInstance(ctx).checkAppUpdate(value, len);
					if (index > -1) {
						Intent intent = new Intent(ctx, UpdateApp.class);
						intent.putExtra("posindex", msg.arg1);
						intent.putExtra("isIOTDev", 1);
						intent.putExtra("devIndex", index);
						ctx.startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SSUDPConst.SSUDP_MSG_STREAM:
				by = b.getByteArray("stream");
				if (msg.arg1 < SSUDPClientGroup.size()) {
					bylen = by.length;
					byte type = by[0];
				}
				break;
			case 2:
				by = b.getByteArray("notify");
				// Notify bytes are handed over with the sender's group index; notifyProcess checks
				// the index itself.
				int pos = msg.arg1;
				notifyProcess(by,pos);
				break;
			case -2003234560:
				// user message: refresh battery state
				updateBattery(msg.arg1);
				adapter.notifyDataSetChanged();
				break;
			case 0:
				try {
					int i;
					// An exception ends the loop at the first failing index, as when the group has
					// more clients than pages; earlier pages keep their new text.
					for (i = 0; i < SSUDPClientGroup.getInstance().size(); i++) {
						SSUDPClient client = SSUDPClientGroup.getInstance().objectOfIndex(i);
						TextView view = (TextView) cameraViews.get(i).findViewById(R.id.linksts);
						view.setText(client.getShowMsg(this));
					}
				} catch (Exception e) {
					e.printStackTrace();
					adapter.notifyDataSetChanged();
				}
				adapter.notifyDataSetChanged();
				try {
					if (SSUDPClientGroup.size() > 0) {
						((TextView) cameraViews.get(curselect).findViewById(R.id.name)).setText(SSUDPClientGroup.objectOfIndex(curselect).device.name);
					}
				} catch (Exception e) {
				}
				break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key never reaches super, so default back handling does not finish the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {{
			if (Exit == true) {
				// System.exit(0) ends the process right after finish(), so the listener is removed
				// here rather than left to onDestroy.
				SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
				for(int i=0;i<SSUDPClientGroup.size();i++)
					SSUDPClientGroup.objectOfIndex(i).realVideoStop();

			    finish();
                System.exit(0);
			} else {
				Exit = true;
				Toast.makeText(getApplicationContext(), R.string.str_double_click_exitapp, Toast.LENGTH_SHORT).show();
				handler.sendEmptyMessageDelayed(0, 2000); // 如果2秒内没有按下返回键，则启动计时器取消前一次按返回键操作
			}
			// Returning false here reports the back key as not consumed.
			return false;
		}
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * A separate handler keeps the exit timer's what-0 message from reaching messageProcess, where
	 * what 0 means a status refresh.
	 */
	private Handler handler = new Handler() { // 处理双击退出程序事件
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Exit = false;
		}
	};
    /**
     * Turns stream packets into messages for mhandler so view work stays in messageProcess; arg1
     * is the client's group index.
     */
    private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
        @Override
        public void OnStreamRecved(SSUDPClient ssudpClient) {
            if (ssudpClient == null) return;
            switch (ssudpClient.stream.type) {
                case SSUDPConst.TAGID_TRANSMIT:
					if (ssudpClient.stream.usr_msg != SSUDPClient.USR_MSG_MAP){
						if(mhandler != null) {
							Message message = Message.obtain();
							message.what = -2003234560;
							message.arg1 = SSUDPClientGroup.indexOf(ssudpClient);
							mhandler.sendMessage(message);
						}
					}
                    break;
                case SSUDPConst.TAGID_GETVER: {
                    if(mhandler != null) {
                        Message msg = Message.obtain();
                        Bundle b = new Bundle();
                        // Copies length + 4 bytes from the stream buffer into a new array that
                        // travels in the message bundle.
                        byte raw[] = new byte[ssudpClient.stream.length + 4];
                        System.arraycopy(ssudpClient.stream.buffer, 0, raw, 0, ssudpClient.stream.length + 4);
                        b.putByteArray("stream", raw);
                        msg.setData(b);
                        msg.what = -2003195392;
                        msg.arg1 = SSUDPClientGroup.indexOf(ssudpClient);
                        mhandler.sendMessage(msg);
                    }
                    break;
                }
                case SSUDPConst.TAGID_CONNECT_UUIDACK:
                    // After the connect acknowledgement the client is asked for its version and
                    // device info at once.
                    ssudpClient.getVersion();
                    SDJCtrl.SDJReadInfo(ssudpClient);
                    break;
            }
        }
    };
    /**
     * Parses a notify packet into the shared notify object; a pos beyond the group is ignored, and
     * sub-device notifications trigger nothing.
     */
    void notifyProcess(byte[] recvBuf,int pos) {
    	if (pos >= SSUDPClientGroup.size())
    		return;
    	SSUDPClient client =  SSUDPClientGroup.objectOfIndex(pos);
    	notify.byte2member(recvBuf, recvBuf.length);
        if (notify.cmd == SSUDPConst.MSG_NOTIFY_SUBDEV) {
        } else if (notify.cmd == SSUDPConst.MSG_NOTIFY_INFO) {
			// The check and set of isUpdate share one lock on the activity, so only one update
			// screen is started.
			synchronized (this) {
				if (isUpdate == false) {
					isUpdate = true;
					ssudpUpdate.context = SmartDoorMainActivity.this;
					ssudpUpdate.mClient = client;
					if (ssudpUpdate.isNeedUpdate(notify.buffer, notify.msgOffset, notify.msgLens) == false) {
						isUpdate = false;
					} else {
						Intent intent = new Intent(SmartDoorMainActivity.this, UpdateApp.class);
						intent.putExtra("posindex", pos);
						startActivity(intent);
					}
				}
				// The version text is refreshed on every info notification, whether or not an
				// update is pending.
				client.device.version = "VER:" + ssudpUpdate.getVersion(notify.buffer, notify.msgOffset, notify.msgLens);
			}

			client.device.remoteMsgid = notify.msgid;
			// The local id is adopted and saved when it is 0 or larger than the remote one: local
			// 0 with remote 57 stores "msgid=57", local 60 becomes 57, and local 40 stays 40.
			if(client.device.localMsgid > client.device.remoteMsgid || client.device.localMsgid == 0){
				client.device.localMsgid = client.device.remoteMsgid;
				DataBase.getInstance().updateDevice(client.clientCfg.strcid,String.format("msgid=%d",client.device.localMsgid));
			}
			// Info is then requested for the selected client, which may differ from the client at
			// pos.
			SDJCtrl.SDJReadInfo(SSUDPClientGroup.objectOfIndex(curselect));
        }
    }
}
