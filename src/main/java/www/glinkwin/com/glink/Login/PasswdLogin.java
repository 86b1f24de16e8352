/*
 * Login screen that either hands straight over to the pattern screen or signs in with account and
 * password. onCreate fills the fields from UsrMgr's saved account. When a pattern is stored and
 * loginMode asks for it, onCreate calls patternLogin and returns before any button is wired. The
 * login button checks both fields, then runs newClient, Login, getUserData and Close on a worker
 * thread. The result code and password go to handler on the UI thread, which saves the password
 * and opens SmartDoorMainActivity on success or shows a toast otherwise.
 */
package www.glinkwin.com.glink.Login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import www.doorway.com.clean.R;
import www.doorway.com.imass.wxapi.WXEntryActivity;
import www.glinkwin.com.glink.SDJ.SmartDoorMainActivity;
import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

/**
 * Password login: account and password, with entries to register, reset the password, the
 * pattern login and WeChat. The account service is called off the UI thread.
 */
public class PasswdLogin extends Activity {
    private EditText edit_username;
    private EditText edit_password;
    private UsrMgr m_usrmgr;
    private SharedPreferences userinfo;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passwd_login);
        userinfo = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
        m_usrmgr = UsrMgr.getInstance(this);
        edit_username = (EditText) findViewById(R.id.accountedit);
        edit_password = (EditText) findViewById(R.id.passwordedit);
        edit_username.setText(m_usrmgr.usrAccount());
        edit_password.setText(m_usrmgr.usrPasswd());

        // A pattern counts as set only when USERINFO holds a non-empty "password". Without one,
        // the switch to pattern login is hidden and the saved loginMode is ignored.
        final boolean hasPattern = !userinfo.getString("password", "").isEmpty();
        if (hasPattern && "login_pattern".equals(userinfo.getString("loginMode", ""))) {
            patternLogin();
            return;
        }
        View change = findViewById(R.id.login_type_change);
        change.setVisibility(hasPattern ? View.VISIBLE : View.GONE);
        change.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Remembered, so the next start goes straight to the pattern screen.
                userinfo.edit().putString("loginMode", "login_pattern").commit();
                patternLogin();
            }
        });

        View wx = findViewById(R.id.wx_login);
        // The WeChat entry is shown only when its app is installed.
        wx.setVisibility(WXEntryActivity.isWXAppInstalled(this) ? View.VISIBLE : View.GONE);
        wx.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WXEntryActivity.wxLogin(PasswdLogin.this);
            }
        });

        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When UsrRegister reports the action is not enabled, a wait message is shown
                // instead of opening the screen.
                if (UsrRegister.registerIsEnable(PasswdLogin.this))
                    startActivity(new Intent(PasswdLogin.this, UsrRegister.class).putExtra("register", 1));
                else
                    Toast.makeText(PasswdLogin.this, R.string.login_wait_minute, Toast.LENGTH_LONG).show();
            }
        });
        findViewById(R.id.forget_pwd).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (UsrRegister.forgetpwdIsEnable(PasswdLogin.this))
                    startActivity(new Intent(PasswdLogin.this, UsrRegister.class)
                            .putExtra("forgetpwd", edit_username.getText().toString().trim()));
                else
                    Toast.makeText(PasswdLogin.this, R.string.login_wait_minute, Toast.LENGTH_LONG).show();
            }
        });

        // Created on the UI thread, so handleMessage runs there even though the login thread posts
        // to it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == UsrMgr.RST_OK) {
                    // The password that worked is kept as normal_password; patternLogin later
                    // opens the client with it.
                    userinfo.edit().putString("normal_password", (String) msg.obj).commit();
                    ActivityResultCode.setLogout(0);
                    startActivity(new Intent(PasswdLogin.this, SmartDoorMainActivity.class));
                    finish();
                } else {
                    // 20018, which the worker also sets when the user data could not be loaded,
                    // shows the network message. Any other failing code shows the wrong-password
                    // message.
                    Toast.makeText(PasswdLogin.this, msg.what == 20018 ? R.string.login_net_error
                            : R.string.error_password_mistake, Toast.LENGTH_LONG).show();
                }
            }
        };
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String username = edit_username.getText().toString().trim();
                final String password = edit_password.getText().toString().trim();
                if (username.isEmpty()) {
                    Toast.makeText(PasswdLogin.this, R.string.account_is_empty, Toast.LENGTH_LONG).show();
                    return;
                }
                if (password.isEmpty()) {
                    Toast.makeText(PasswdLogin.this, R.string.error_tip_password, Toast.LENGTH_LONG).show();
                    return;
                }
                // The network calls run off the UI thread, and the client is closed before the
                // result is posted, whatever it is.
                new Thread() {
                    @Override
                    public void run() {
                        m_usrmgr.newClient(username, password);
                        int ret = m_usrmgr.Login();
                        // A login that succeeds but whose user data cannot be loaded is turned
                        // into 20018, so it reports as a network error.
                        if (ret == UsrMgr.RST_OK && !m_usrmgr.getUserData())
                            ret = 20018;
                        m_usrmgr.Close();
                        // what carries the result code and obj the trimmed password for
                        // handleMessage.
                        handler.obtainMessage(ret, password).sendToTarget();
                    }
                }.start();
            }
        });
    }

    /** The pattern screen opens the device list itself, so the account client is made here. */
    private void patternLogin() {
        // Clears the logout flag, so ActivityResultCode.isLogout does not send the user back to
        // this screen.
        ActivityResultCode.setLogout(0);
        // Uses the password saved at the last successful password login, or an empty string if
        // there was none.
        m_usrmgr.newClient(m_usrmgr.usrAccount(), userinfo.getString("normal_password", ""));
        startActivity(new Intent(this, LockPatternLogin.class));
        finish();
    }
}
