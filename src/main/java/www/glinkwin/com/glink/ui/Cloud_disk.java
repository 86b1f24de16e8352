/*
 * Shows two swipeable pages for one device: a remote file list on page 0 and a local file list on
 * page 1. The device is chosen by the "device_position" intent extra. onCreate reads the extras,
 * then initView tints the status and title bars, wires the back button, builds both fragments
 * through setData, attaches them to the ViewPager, and links the pager with the two-button
 * RadioGroup in both directions. Both fragments are built on the same SSUDPClientGroup entry and
 * share one SSUDPFtp instance.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.AppConfig;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;
import www.glinkwin.com.glink.ui_adapter.MyFragmentPageAdapter;

public class Cloud_disk extends FragmentActivity {
    private ViewPager pager;
    private RadioGroup rg ;
    private MyFragmentPageAdapter pageAdapter;
    private ArrayList<Fragment> mFragList; //装填界面的集合
    private Fragment mFileFrag;
    private Fragment mDownLoadMgr;
private TextView tv_back;
    private RadioButton radio_cloud;
    private RadioButton radio_local;
    private String camera_name;
    private int device_position;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_disk);
        camera_name = getIntent().getStringExtra("camera_name");
        // Defaults to 0 when the extra is absent, which selects the first client in
        // SSUDPClientGroup.
        device_position =getIntent().getIntExtra("device_position",0);
        initView();
    }

    private void initView() {
        // 标题栏颜色
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        // AppConfig.titleColor must be a string that Color.parseColor accepts, such as "#RRGGBB";
        // otherwise an IllegalArgumentException is thrown.
        tintManager.setTintColor(Color.parseColor(AppConfig.titleColor));
        findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(AppConfig.titleColor));

        final FragmentManager fm = getSupportFragmentManager();

        rg = (RadioGroup) findViewById(R.id.radio_group);
        tv_back = (TextView) findViewById(R.id.tv_back);
		radio_cloud = (RadioButton)findViewById(R.id.radio_cloud);
        radio_local = (RadioButton)findViewById(R.id.radio_local);


		tv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});


		// Must run before the adapter is created, because mFragList is only allocated inside
		// setData.
		setData();

        pageAdapter = new MyFragmentPageAdapter(fm, mFragList);
        pager = (ViewPager) findViewById(R.id.vPager);
        pager.setAdapter(pageAdapter);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {

                // Index 0 is the remote list. Every other index takes the local-list styling, so
                // the highlight colour 0xff399DFA moves to whichever button matches the page.
                switch (position){
                    case 0:
                        rg.setBackgroundResource(R.drawable.radiobtn_cloud_file);
                        radio_cloud.setTextColor(0xff399DFA);
                        radio_local.setTextColor(0xffffffff);
                        break;
                    default:
                        rg.setBackgroundResource(R.drawable.radiobtn_local_file);
                        radio_cloud.setTextColor(0xffffffff);
                        radio_local.setTextColor(0xff399DFA);
                        break;
                }

            }
        });

        // Changing the page here triggers onPageSelected, which updates the colours. A swipe
        // updates only the background and text colours and does not change which radio button is
        // checked.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == radio_cloud.getId()) {
                    pager.setCurrentItem(0, true);
                } else {
                    pager.setCurrentItem(1, true);
                }
            }
        });
    }

    /**
     * The null checks stop a second call from adding duplicate fragments. Remote is added before
     * local, which gives the order the page indices rely on.
     */
    private void setData() {
        if (mFragList == null) {
            mFragList = new ArrayList<Fragment>();
        }
        // One SSUDPFtp is created here and handed to both fragments, so they share its state.
        SSUDPFtp sock = new SSUDPFtp(SSUDPClientGroup.objectOfIndex(device_position));
        if (mFileFrag == null) {
            mFileFrag = new RemoteFileListMgr(SSUDPClientGroup.objectOfIndex(device_position),sock);
            // camera_name reaches each fragment through its arguments bundle.
            Bundle bundle = new Bundle();
            bundle.putString("camera_name",camera_name);
            mFileFrag.setArguments(bundle);
            mFragList.add(mFileFrag);
        }

        if (mDownLoadMgr == null) {
            mDownLoadMgr = new LocalFileListMgr(SSUDPClientGroup.objectOfIndex(device_position),sock);
            Bundle bundle = new Bundle();
            bundle.putString("camera_name",camera_name);
            mDownLoadMgr.setArguments(bundle);
            mFragList.add(mDownLoadMgr);
        }

    }
}
