/*
 * Lets the user view and edit a weekly schedule of seven rows, each an on/off switch plus an H:MM
 * time, for the device chosen by the "device_position" extra. On create it asks the device for its
 * status and fills the rows from the week entries the client currently caches in sdjDevice.week.
 * Tapping a time opens the shared TimeFragmentDialog, seeded with the cached time, and the
 * dialog's callback writes the picked time back into the tapped row. Save reads all seven rows
 * back, encodes them with SDJCtrl.weekMemberToBytes, sends the packet, and then asks for status
 * again so the cache can catch up.
 */
package www.glinkwin.com.glink.SDJ;

import ObveRa.AppConfig;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

public class SDJClearTask extends Activity implements View.OnClickListener {
    private static final String TAG = "SDJClearTask";
    private TextView btn_back;
    private SSUDPClient mClient;
    private int devicePosition;

    /**
     * One dialog instance serves all seven rows; selTextView records which row opened it so the OK
     * callback knows which text to overwrite.
     */
    private TimeFragmentDialog fd = new TimeFragmentDialog();
    private View selTextView;

    /**
     * Index i in both arrays is the same row, the same entry in mClient.sdjDevice.week, and the
     * same slot in the packet built on save.
     */
    TextView[] textViews = new TextView[7];
    Switch[] switches = new Switch[7];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdj_clear_task);WindowStyleUtils.setWindowStyle(this, true, AppConfig.titleColor);
        Intent intent = getIntent();

        /* 设置标题栏颜色 */
        View titleBar = findViewById(R.id.title);
        titleBar.setBackgroundColor(Color.parseColor(AppConfig.titleColor));
        
        /* 获得设备位置信息 */
        devicePosition = intent.getIntExtra("device_position", 0);
        // Without the extra, position 0 is used.
        mClient = SSUDPClientGroup.objectOfIndex(devicePosition);

        // The request is only sent here; the loop below reads the cache at once, so the rows show
        // whatever week values the client held before any reply arrives.
        SDJCtrl.SDJReadInfo(mClient);

        btn_back = (TextView) findViewById(R.id.back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        textViews[0] = (TextView)findViewById(R.id.textWeekT1);
        textViews[1] = (TextView)findViewById(R.id.textWeekT2);
        textViews[2] = (TextView)findViewById(R.id.textWeekT3);
        textViews[3] = (TextView)findViewById(R.id.textWeekT4);
        textViews[4] = (TextView)findViewById(R.id.textWeekT5);
        textViews[5] = (TextView)findViewById(R.id.textWeekT6);
        textViews[6] = (TextView)findViewById(R.id.textWeekT7);

        switches[0] = (Switch)findViewById(R.id.switchWeek1);
        switches[1] = (Switch)findViewById(R.id.switchWeek2);
        switches[2] = (Switch)findViewById(R.id.switchWeek3);
        switches[3] = (Switch)findViewById(R.id.switchWeek4);
        switches[4] = (Switch)findViewById(R.id.switchWeek5);
        switches[5] = (Switch)findViewById(R.id.switchWeek6);
        switches[6] = (Switch)findViewById(R.id.switchWeek7);

        for (int i = 0; i < 7; i++) {
            textViews[i].setOnClickListener(this);
            if (mClient.sdjDevice.week.get(i).on)
                switches[i].setChecked(true);
            else
                switches[i].setChecked(false);
            // For example hour 7 and min 5 give "7:05"; the save handler depends on this
            // single-colon H:MM shape when it splits the text.
            String tc = String.format("%d:%02d", mClient.sdjDevice.week.get(i).hour, mClient.sdjDevice.week.get(i).min);
            textViews[i].setText(tc);
        }

        TextView tv_save = (TextView)findViewById(R.id.save);
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // New SDJWeek objects are filled from the screen, so any clamping that
                // weekMemberToBytes does to out-of-range values changes only this list and not
                // mClient's cached week.
                ArrayList<SDJWeek> weekArrayList = new ArrayList<SDJWeek>();
                for (int i = 0; i < 7; i++)
                    weekArrayList.add(new SDJWeek());

                for (int i = 0; i < 7; i++) {
                    if (switches[i].isChecked())
                        weekArrayList.get(i).on = true;
                    else
                        weekArrayList.get(i).on = false;

                    // Both places in this activity that set these texts use the H:MM format, so
                    // "12:30" splits at the colon into hour 12 and min 30.
                    String str = textViews[i].getText().toString();
                    String hourStr = str.substring(0, str.indexOf(":"));
                    String minStr = str.substring(str.indexOf(":")+1);
                    weekArrayList.get(i).hour = Integer.parseInt(hourStr);
                    weekArrayList.get(i).min = Integer.parseInt(minStr);
                }
                // Reading the status again right after the write lets the cached week follow the
                // device; the toast is shown whatever SDJSendPacket returns.
                SDJCtrl.SDJSendPacket(mClient, SDJCtrl.weekMemberToBytes(weekArrayList));
                SDJCtrl.SDJReadInfo(mClient);
                Toast.makeText(SDJClearTask.this, getString(R.string.SDJClearTaskToast), Toast.LENGTH_SHORT).show();
            }
        });

        // Called with the values picked in the dialog; the same format as onCreate keeps the text
        // parseable on save.
        fd.setmOnTimeCallback(new TimeFragmentDialog.OnTimeCallback() {
            @Override
            public void ok(int hour, int min) {
                ((TextView)selTextView).setText(String.format("%d:%02d", hour, min));
            }
        });
    }

    /**
     * Handles taps on the seven time texts: it records the tapped view, shows the dialog, and
     * passes that row's cached hour and minute under the "hour" and "min" keys that
     * TimeFragmentDialog reads in onAttach. The values come from the device cache, not the row's
     * text, so a time changed in the dialog but not yet saved is not what the dialog opens with
     * next time.
     */
    @Override
    public void onClick(View view) {
        /*点击与 textViews 绑定的方法，绑定设置时间*/
        selTextView = view;

        fd.show(getFragmentManager(), "TimeFragmentDialog");

        Bundle b = new Bundle();
        // Each view id maps to week index 0 to 6; an id not listed leaves the bundle empty, and
        // getInt then yields 0 in the dialog.
        switch (view.getId()) {
            case R.id.textWeekT1 :
                b.putInt("hour", mClient.sdjDevice.week.get(0).hour);
                b.putInt("min", mClient.sdjDevice.week.get(0).min);
                break;
            case R.id.textWeekT2 :
                b.putInt("hour", mClient.sdjDevice.week.get(1).hour);
                b.putInt("min", mClient.sdjDevice.week.get(1).min);
                break;
            case R.id.textWeekT3 :
                b.putInt("hour", mClient.sdjDevice.week.get(2).hour);
                b.putInt("min", mClient.sdjDevice.week.get(2).min);
                break;
            case R.id.textWeekT4 :
                b.putInt("hour", mClient.sdjDevice.week.get(3).hour);
                b.putInt("min", mClient.sdjDevice.week.get(3).min);
                break;
            case R.id.textWeekT5 :
                b.putInt("hour", mClient.sdjDevice.week.get(4).hour);
                b.putInt("min", mClient.sdjDevice.week.get(4).min);
                break;
            case R.id.textWeekT6 :
                b.putInt("hour", mClient.sdjDevice.week.get(5).hour);
                b.putInt("min", mClient.sdjDevice.week.get(5).min);
                break;
            case R.id.textWeekT7 :
                b.putInt("hour", mClient.sdjDevice.week.get(6).hour);
                b.putInt("min", mClient.sdjDevice.week.get(6).min);
                break;
        }
        fd.setArguments(b);
    }
}
