/*
 * Shows a screen where the user picks driving mode or local mode with two radio buttons, then
 * opens a file list for one category of recordings. The radio listener sets the drivingMode flag.
 * onClick reads that flag and the device position taken from the launching intent. In driving mode
 * it starts DrivingFileActivityEx; in local mode it starts IocalFileActivityEx. Each target gets
 * the same three extras: "title", "position" and "label". The label is 1, 2 or 3 and names the
 * category.
 */
package www.glinkwin.com.glink.SDJ;

import ObveRa.AppConfig;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;

public class FileManagerActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "FileManageFragment";

    private RadioGroup modeGroup;
    private TextView titleText;
    private RadioButton drivingRadio;
    private RadioButton localRadio;

    private LinearLayout layout2;

    private int devicePosition;
    private boolean drivingMode = true;//true:行车模式，false:本地模式

    /**
     * These label values go to the target activity in the "label" extra, so they must stay in step
     * with how that activity reads them.
     */
    private final int DRIVING = 1;//行车录像
    private final int URGENT = 2;//紧急录像
    private final int CAMERA_PHOTO = 3;//摄像头抓拍

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_manage);
        WindowStyleUtils.setWindowStyle(this,true, AppConfig.titleColor);
        findViewById(R.id.title).setBackgroundColor(Color.parseColor(AppConfig.titleColor));

        Intent intent = this.getIntent();
        // Falls back to 0 when the caller sends no "device_position" extra.
        devicePosition = intent.getIntExtra("device_position", 0);

        initView();
    }

    private void initView() {
        findViewById(R.id.file_manage_layout1).setOnClickListener(this);
        findViewById(R.id.file_manage_layout3).setOnClickListener(this);
        findViewById(R.id.file_manage_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        drivingRadio = (RadioButton) findViewById(R.id.file_manage_rd1);
        localRadio = (RadioButton) findViewById(R.id.file_manage_rd2);
        titleText = (TextView) findViewById(R.id.file_manage_tv1);
        // The emergency-video row gets the click listener but starts as GONE, so by default only
        // rows 1 and 3 show.
        layout2 = (LinearLayout) findViewById(R.id.file_manage_layout2);
        layout2.setOnClickListener(this);
        layout2.setVisibility(View.GONE);

        // Marks the default driving button as selected, because the checked-change listener only
        // fires on a later change.
        drivingRadio.setTextColor(Color.parseColor("#c490bf"));

        modeGroup = (RadioGroup) findViewById(R.id.file_manage_rg);
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Resets both buttons to black first, so exactly one button carries the highlight
                // colour after each change.
                drivingRadio.setTextColor(Color.parseColor("#000000"));
                localRadio.setTextColor(Color.parseColor("#000000"));
                switch (checkedId) {
                    case R.id.file_manage_rd1:
                        drivingMode = true;
                        titleText.setText(R.string.file_manage_driving_video);
                        drivingRadio.setTextColor(Color.parseColor("#c490bf"));
                        break;
                    case R.id.file_manage_rd2:
                        drivingMode = false;
                        titleText.setText(R.string.file_manage_local_video);
                        localRadio.setTextColor(Color.parseColor("#c490bf"));
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Reads drivingMode at click time, so the last radio choice decides which activity opens.
        // Rows that are already on screen stay the same.
        if (drivingMode) {
            Intent intent = new Intent(this, DrivingFileActivityEx.class);
            switch (v.getId()) {
                case R.id.file_manage_layout1:
                    // In driving mode the first row uses the driving-video string as its title.
                    // Rows 2 and 3 build their title from a driving prefix plus the category
                    // string, for example driving + camera photo.
                    intent.putExtra("title", getString(R.string.file_manage_driving_video));
                    intent.putExtra("position", devicePosition);
                    intent.putExtra("label", DRIVING);
                    break;
                case R.id.file_manage_layout2:
                    intent.putExtra("title", getString(R.string.file_manage_driving)
                            +getString(R.string.file_manage_emergency_video));
                    intent.putExtra("position", devicePosition);
                    intent.putExtra("label", URGENT);
                    break;
                case R.id.file_manage_layout3:
                    intent.putExtra("title", getString(R.string.file_manage_driving)
                            +getString(R.string.file_manage_camera_photo));
                    intent.putExtra("position", devicePosition);
                    intent.putExtra("label", CAMERA_PHOTO);
                    break;
            }
            // Only the three rows registered in initView call this method. For each of them the
            // intent has all three extras before it starts.
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, IocalFileActivityEx.class);
            switch (v.getId()) {
                case R.id.file_manage_layout1:
                    // The local branch uses the same labels and position as the driving branch.
                    // Only the target class and the title strings differ.
                    intent.putExtra("label", DRIVING);
                    intent.putExtra("title", getString(R.string.file_manage_local_video));
                    intent.putExtra("position", devicePosition);
                    break;
                case R.id.file_manage_layout2:
                    intent.putExtra("label", URGENT);
                    intent.putExtra("title", getString(R.string.file_manage_local)
                            +getString(R.string.file_manage_emergency_video));
                    intent.putExtra("position", devicePosition);
                    break;
                case R.id.file_manage_layout3:
                    intent.putExtra("label", CAMERA_PHOTO);
                    intent.putExtra("title", getString(R.string.file_manage_local)
                            +getString(R.string.file_manage_camera_photo));
                    intent.putExtra("position", devicePosition);
                    break;
            }
            startActivity(intent);
        }
    }
}
