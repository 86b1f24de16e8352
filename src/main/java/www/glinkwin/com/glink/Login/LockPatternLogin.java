/*
 * Shows the pattern-lock login screen and routes the user from it. A correct pattern opens the
 * main door screen, and a wrong one shows an error toast and marks the pattern. A "forgot
 * password" dialog can wipe the device database and the saved password, then restart at Load. A
 * separate link switches to text-password login, but only when a normal password has been saved.
 * Each route finishes this activity once the next one is started.
 */
package www.glinkwin.com.glink.Login;

import ObveRa.AppConfig;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.SDJ.SmartDoorMainActivity;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.Load;

public class LockPatternLogin extends Activity {
    private LocusPassWordView lpwv;
    private int logined;
    private TextView tv_pwdlost;  //忘记密码
    private TextView tv_change;
    private Toast toast;
    private SharedPreferences userinfo; //文件

    /**
     * A single Toast is reused. Repeated wrong patterns update the message already shown instead
     * of queuing new toasts.
     */
    private void showToast(CharSequence text) {
        if (toast == null) {
            toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Both layouts must contain the view ids looked up below. Otherwise findViewById returns
        // null and setting the listeners throws.
        if (AppConfig.type == AppConfig.SDJ_CLEAN)
        	setContentView(R.layout.lockpatternlogin_vsafe);
        else
        	setContentView(R.layout.lockpatternlogin);
        
        Intent intent = this.getIntent(); // 获取Intent for this Activity
       	// If the caller sends no "Logined" extra, the value is 1.
       	logined = intent.getIntExtra("Logined", 1);

        lpwv = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
        tv_pwdlost = (TextView) findViewById(R.id.pwd_lost);
        tv_pwdlost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 AlertDialog.Builder dialog = new AlertDialog.Builder(LockPatternLogin.this);
				 dialog.setTitle("警告！"); 
				 dialog.setMessage("这个操作将会清除用户所有数据，确认要执行吗？"); 
				 dialog.setPositiveButton( "确认清除",new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int which) {      
			        		// On confirm, the SmartDoorBH database is deleted and the stored
			        		// password is emptied. The loginMode is set to login_no before the
			        		// Load screen is started.
			        		FilePathManager.deleteDeviceDataBase("SmartDoorBH");
			        		
			   			 	SharedPreferences sharedPreferences = LockPatternLogin.this.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
			   			 	
			   			 	SharedPreferences.Editor editor = sharedPreferences.edit();
		 					editor.putString("password", "");
		 					editor.putString("loginMode", "login_no");
		 					// commit() writes synchronously, so the cleared values are stored
		 					// before Load starts and reads them.
		 					editor.commit();
		 				 	
		 					Intent loadActivity = new Intent(LockPatternLogin.this, Load.class);
		 					startActivity(loadActivity);
		 					finish();
			        	}  
			         });
				 dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {           
    				 public void onClick(DialogInterface dialog, int which) { 
    				 }
			     });
			 
				 dialog.show();
			}
        });
        tv_change = (TextView) findViewById(R.id.login_type_change1);
        tv_change.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences sharedPreferences = LockPatternLogin.this.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
				String pwd = sharedPreferences.getString("normal_password", "");
				// With no saved normal password the tap does nothing. The loginMode is only
				// switched to login_normal when PasswdLogin has a password to check.
				if(!pwd.isEmpty())
				{
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("loginMode", "login_normal");
					editor.commit();
					Intent intent_change = new Intent(LockPatternLogin.this, PasswdLogin.class);
					startActivity(intent_change);
					finish();
				}
			}
		});
        
        lpwv.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {

            @Override
            public void onComplete(String mPassword) {
                // verifyPassword compares the drawn pattern with the stored one. On failure,
                // markError lets the view show the attempt as wrong while the user stays on this
                // screen.
                if (lpwv.verifyPassword(mPassword)) {
                    Intent intent = new Intent(LockPatternLogin.this, SmartDoorMainActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    showToast(getString(R.string.str_input_pwd_err));
                    lpwv.markError();
                }
            }
        });
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The pattern view is made visible on every start, including when the user returns to this
        // activity after it was stopped.
        lpwv.setVisibility(View.VISIBLE);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
}
