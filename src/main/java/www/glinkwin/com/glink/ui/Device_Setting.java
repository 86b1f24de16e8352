/*
 * Hosts the device settings screen: a ViewPager of fragments under a title bar whose back and save
 * buttons ask the registered listener to persist the page's edits and then close. The device index
 * arrives as the "device_position" intent extra and is handed to the basic-settings fragment
 * through its arguments. That fragment registers itself as the listener when attached, so saving
 * depends on it being attached before a button is pressed. Page changes swap the radio group's
 * background and text colours and record which page is current.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.AppConfig;

import android.content.Intent;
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

import java.util.ArrayList;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.ui_adapter.MyFragmentPageAdapter;

public class Device_Setting extends FragmentActivity {

    private RadioGroup rg;
    private RadioButton radio_basic, radio_alarm, radio_safety;
    private TextView tv_back, tv_save;
    private ViewPager pager;
    private MyFragmentPageAdapter pageAdapter;
    private Fragment mBasicFrag, mSafetyFrag, mAlarmFrag;
    private ArrayList<Fragment> mFragList;
    private int device_position;
    /**
     * Index of the page shown in the pager. The save button acts only while it is 0, and
     * onPageSelected keeps it in step.
     */
    private int seting_select = 0; //当前选中的页面
    /**
     * Set by the basic-settings fragment from its onAttach. Both title buttons call through it, so
     * it must be registered before they are pressed.
     */
    private onSaveDeviceInfo listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);

        WindowStyleUtils.setWindowStyle(Device_Setting.this, true, AppConfig.titleColor);
        findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(AppConfig.titleColor));

        Intent intent = getIntent(); //当前被点击的是第几个设备
        // Defaults to 0, the first device, when the extra is missing. setData forwards it to the
        // fragment.
        device_position = intent.getIntExtra("device_position", 0);
        initView();
    }

    private void initView() {
        FragmentManager fm = this.getSupportFragmentManager();
        rg = (RadioGroup) findViewById(R.id.radio_group);
        radio_basic = (RadioButton) findViewById(R.id.radio_basic);
        radio_safety = (RadioButton) findViewById(R.id.radio_safety);
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_save = (TextView) findViewById(R.id.tv_save);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back also saves before closing, so leaving the screen keeps the edits.
                listener.saveDeviceInfo();
                finish();
            }
        });

        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( seting_select == 0) {
                    listener.saveDeviceInfo(); //调用fragment中的保存函数
                    finish();
                }
            }
        });

        // Must run before the adapter is built, because MyFragmentPageAdapter is given mFragList
        // as filled here.
        setData(); //加载子fragment

        pageAdapter = new MyFragmentPageAdapter(fm, mFragList);
        pager = (ViewPager) findViewById(R.id.vPager);
        pager.setAdapter(pageAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 highlights the basic tab in blue (0xFF399DFA) and turns the safety tab
                // white. Page 1 does the reverse and shows the safety background.
                if( position == 0 ){
                    rg.setBackgroundResource(R.drawable.device_basic_setting);
                    seting_select = 0;
                    radio_basic.setTextColor(0xFF399DFA);  //变化背景图，并且变化字体颜色
                    radio_safety.setTextColor(0xFFFFFFFF);
                } else if ( position == 1 ){
                    rg.setBackgroundResource(R.drawable.device_safety_setting);
                    seting_select = 1;
                    radio_safety.setTextColor(0xFF399DFA);
                    radio_basic.setTextColor(0xFFFFFFFF);
                }
            }

            @Override
            public void onPageScrollStateChanged(int status) {

            }
        });
    }

    /**
     * The null checks make a repeat call reuse the existing list and fragment instead of adding a
     * second basic page.
     */
    private void setData() {
        if( null == mFragList ){
            mFragList = new ArrayList<Fragment>();
        }

        if( null == mBasicFrag ){
            mBasicFrag = new Device_basic_setting();
            Bundle bd = new Bundle();
            // This is the same key the fragment reads back with getArguments in its onCreateView.
            bd.putInt("device_position", device_position);
            mBasicFrag.setArguments(bd);  // 这个函数的作用是传递参数, 如果需要的话
            mFragList.add(mBasicFrag);
        }
    }

    //设定保存接口
    public interface onSaveDeviceInfo {
        void saveDeviceInfo();
    }

    /**
     * Only one listener is held, so a later registration replaces the earlier one.
     */
    public void setOnsaveDeviceInfoListener(onSaveDeviceInfo listener) {
        this.listener = listener;
    }
}
