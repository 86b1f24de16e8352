/*
 * Screen that sets the title bar colour, looks up the client for the device chosen by the
 * "device_position" extra, and closes itself from the back button; its add button has a handler
 * that does nothing.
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

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

public class SDJClearTime extends Activity {
    private TextView btn_back;
    private SSUDPClient mClient;
    private int devicePosition;


    TextView[] textViews = new TextView[7];
    Switch[] switches = new Switch[7];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdj_clear_time);WindowStyleUtils.setWindowStyle(this, true, AppConfig.titleColor);
        Intent intent = getIntent();

        /* 设置标题栏颜色 */
        View titleBar = findViewById(R.id.title);
        titleBar.setBackgroundColor(Color.parseColor(AppConfig.titleColor));

        /* 获得设备位置信息 */
        devicePosition = intent.getIntExtra("device_position", 0);
        // Without the extra, position 0 is used.
        mClient = SSUDPClientGroup.objectOfIndex(devicePosition);

        // Finishing the activity returns to the screen that started it.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }
}
