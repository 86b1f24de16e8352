/*
 * Settings screen. A pattern drawn on the lock view is saved in the "USERINFO" preferences,
 * together with a login mode that turns the pattern lock on. Logout clears the account, the
 * pattern and the device database, records 2 in ActivityResultCode and returns 2 as this
 * activity's result before closing.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.AppConfig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.Login.LocusPassWordView;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.usrmgr.FriendsMgr;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

/**
 * App settings: turn on the pattern lock, the friends list, and logout (result 2).
 */
public class Setting extends Activity implements View.OnClickListener {
    /**
     * Hidden until the pattern row is tapped.
     */
    private LocusPassWordView lpwv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        WindowStyleUtils.setWindowStyle(this, true, AppConfig.titleColor);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.setting_pattern).setOnClickListener(this);
        findViewById(R.id.setting_friends).setOnClickListener(this);
        findViewById(R.id.setting_logout).setOnClickListener(this);
        lpwv = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
        // The drawn pattern becomes the lock, and the next start opens the pattern login.
        lpwv.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
            @Override
            public void onComplete(String password) {
                // commit writes the preferences synchronously, before the toast shows.
                getSharedPreferences("USERINFO", Context.MODE_PRIVATE).edit()
                        .putString("password", password)
                        .putString("loginMode", "login_pattern").commit();
                // Hiding the view means each pattern needs a fresh tap on the pattern row.
                lpwv.setVisibility(View.GONE);
                Toast.makeText(Setting.this, R.string.str_pattern_set, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.setting_pattern:
                lpwv.setVisibility(View.VISIBLE);
                break;
            case R.id.setting_friends:
                startActivity(new Intent(this, FriendsMgr.class));
                break;
            case R.id.setting_logout:
                // The next account starts with no pattern lock and none of this account's devices.
                UsrMgr.getInstance(this).clearAccount();
                getSharedPreferences("USERINFO", Context.MODE_PRIVATE).edit()
                        .putString("password", "").putString("loginMode", "login_no").commit();
                // Uses the same folder name that FilePathManager falls back to, so device.db goes
                // from that root.
                FilePathManager.deleteDeviceDataBase("SmartDoorBH");
                ActivityResultCode.setLogout(2);
                setResult(2);
                finish();
                break;
        }
    }
}
