/*
 * Runs one screen in two modes, chosen by the "register" intent extra: new-account registration or
 * password reset, both confirmed by a six-character code. The code button checks the username and
 * password, asks UsrMgr to send a code, and saves the request time, account, password and mode
 * through GlobalValue. It then starts a once-a-second Timer whose task posts to a Handler that
 * counts down a 300-second cooldown and unlocks the fields when it ends. The OK button sends the
 * typed code. A shared non-cancelable dialog reports the result and finishes the activity once the
 * action has succeeded.
 */
package www.glinkwin.com.glink.Login;

import ObveRa.AppConfig;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.usrmgr.GlobalValue;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

public class UsrRegister extends Activity {

	private EditText edit_password;
	private EditText edit_username;
	private EditText edit_regcode;
	private Button btn_regcode;
	private TextView tv_change;
	private Button btn_ok;
	private boolean isRegister;
	AlertDialog mAlertDialog;
	private UsrMgr m_usrmgr;
	private SharedPreferences userinfo;
	private Context mctx;
	private TextView tv_pwdlost;
	/**
	 * Set only when a register or reset call succeeds; the dialog's OK button reads it to decide
	 * whether to close the screen.
	 */
	private boolean finished = false;
	/**
	 * Epoch seconds of the last code request while a countdown is active, and 0 otherwise; the
	 * code button does nothing while it is positive.
	 */
	private long seconds;

	/**
	 * Returns false only when a reset code ("Register" is "0") was requested less than 300 seconds
	 * ago. A missing value, an unparsable time such as "" or any other exception gives true.
	 */
	public static boolean registerIsEnable(Context mContext) {
		try {
			String reg;
			String tme;
			if ((reg = GlobalValue.Read(mContext, "Register")) != null
					&& (tme = GlobalValue.Read(mContext, "GetRegCodeTime")) != null) {
				long lasttime = Integer.parseInt(tme);
				Long nowtime = new Date().getTime() / 1000;
				if (Math.abs(nowtime - lasttime) < 5 * 60
						&& reg.equals("0"))
					return false;
			}
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Mirror of registerIsEnable: blocked only while a registration code ("Register" is "1") is
	 * under 300 seconds old. A stored time of "0", written after success, is far in the past, so
	 * the result is true.
	 */
	public static boolean forgetpwdIsEnable(Context mContext) {
		try {
			String reg;
			String tme;
			if ((reg = GlobalValue.Read(mContext, "Register")) != null
					&& (tme = GlobalValue.Read(mContext, "GetRegCodeTime")) != null) {
				long lasttime = Integer.parseInt(tme);
				Long nowtime = new Date().getTime() / 1000;
				if (Math.abs(nowtime - lasttime) < 5 * 60
						&& reg.equals("1"))
					return false;
			}
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * "[0-9]*" also matches the empty string, so "" counts as numeric.
	 */
	public boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		if (!pattern.matcher(str).matches()) {
			return false;
		}
		return true;
	}
	@Override
	protected void onDestroy() {
		// Stops the timer thread so the task no longer posts ticks to the handler after the
		// activity is gone.
		timer.cancel();
		super.onDestroy();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usr_register);
		RelativeLayout titleBackGround = (RelativeLayout)findViewById(R.id.idBackGround);
		titleBackGround.setBackgroundColor(Color.parseColor(AppConfig.titleColor));
		mctx = this;
		edit_password = (EditText) findViewById(R.id.passwordedit);
		edit_username = (EditText) findViewById(R.id.accountedit);
		edit_regcode = (EditText) findViewById(R.id.regcode);

		btn_ok = (Button) findViewById(R.id.btn_login);
		btn_regcode = (Button) findViewById(R.id.btn_regcode);
		isRegister = false;
		// Any positive "register" extra selects registration; otherwise the screen resets a
		// password and may prefill the username from "forgetpwd".
		if (getIntent().getIntExtra("register", 0) > 0) {
			isRegister = true;
		} else {
			String usr = getIntent().getStringExtra("forgetpwd");
			if (usr != null)
				edit_username.setText(usr);
			btn_ok.setText(R.string.str_ok);
		}
		if (isRegister == false)
			((TextView) findViewById(R.id.login_type_change))
					.setText(R.string.str_reset_pwd);
		timer = new Timer();
		// Runs on the main thread, so the views can be touched here. It must be assigned before
		// the task is scheduled because the task reads this field on every tick.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Long nowtime = new Date().getTime() / 1000;
				// Example: with seconds=1000 and now=1120, cnt_time is 180 and the button shows
				// 120 plus the seconds suffix.
				long cnt_time = Math.abs(nowtime - seconds);
				// registration code cooldown: 5 minutes
				if (cnt_time < 5 * 60) {
					btn_regcode.setText(5 * 60 - cnt_time
							+ getString(R.string.str_after_seconds));
				} else if (seconds > 0) {
					// Zeroing seconds makes later ticks skip both branches, so the unlock runs
					// once while the timer keeps ticking.
					seconds = 0;
					edit_password.setEnabled(true);
					edit_password.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
					edit_username.setEnabled(true);
					btn_regcode.setEnabled(true);
					btn_regcode.setText(R.string.lb_get_code);
					btn_regcode.setBackgroundResource(R.drawable.btn_log);
					edit_password.setText("");
					GlobalValue.Write(mctx, "UsrPwd", "");
				}
			}
		};
		seconds = 0;
		try {
			String usrname = GlobalValue.Read(mctx, "Account");
			String tme = GlobalValue.Read(mctx, "GetRegCodeTime");
			edit_password.setText(GlobalValue.Read(mctx, "UsrPwd"));
			// Restores a countdown that began before the screen was recreated. Fields stay locked
			// only if the stored time is under 300 seconds old; otherwise the saved password is
			// wiped.
			if (tme != null) {
				seconds = Integer.parseInt(tme);
				Long nowtime = new Date().getTime() / 1000;
				if (Math.abs(nowtime - seconds) < 5 * 60) {
					timer.schedule(task, 0, 1000);
					btn_regcode.setBackgroundColor(Color.GRAY);
					btn_regcode.setEnabled(false);
					if (isRegister)
						edit_password.setEnabled(false);
					edit_username.setEnabled(false);
					edit_password.setInputType(InputType.TYPE_CLASS_TEXT
							+ InputType.TYPE_TEXT_VARIATION_PASSWORD);
					if (usrname != null)
						edit_username.setText(usrname);
				} else {
					seconds = 0;
					GlobalValue.Write(mctx, "UsrPwd", "");
					edit_password.setText("");
				}
			}
		} catch (Exception e) {
			seconds = 0;
			GlobalValue.Write(mctx, "UsrPwd", "");
		}

		btn_regcode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String password = edit_password.getText().toString().trim();
				String username = edit_username.getText().toString().trim();
				 if (seconds>0) return;
				 int resid = R.string.account_is_empty;
				 boolean valid = true;
					// The labeled block sets valid=false only after every check passes; breaking
					// out early or an empty username leaves valid=true, which shows the toast.
					checks:if(!username.isEmpty()){
						if(username.indexOf("@")!=-1){
							if(!checkEmail(username)){
								resid = R.string.error_tip_phone_error;
								break checks;
							}
						}else{
							// An 11-character all-digit name is accepted as it is; any other name
							// without "@" must match checkMobileNumber, which also needs 11
							// digits.
							if(username.length()!=11||!isNumeric(username)){
								if(!checkMobileNumber(username)){
									resid = R.string.error_tip_phone_error;
									break checks;
								}
								
							}
						}
						if(username.length()<5){
							resid = R.string.error_tip_username_short;
							break checks;
						}
						if(password.length()<5){
							resid = R.string.str_userpwd_lens_err;
							break checks;
						}
						//finish all checking
						valid = false;
						break checks;
					}if(valid)Toast.makeText(UsrRegister.this, resid, Toast.LENGTH_LONG).show();
					else{
							int code = 0;
							UsrMgr m_usrmgr = null;
							// This local shadows the field; the client is closed after each
							// request.
							m_usrmgr = UsrMgr.getInstance(mctx);
							m_usrmgr.newClient(username, password);
							if (!isRegister) {
								m_usrmgr.ModifyUsrPwdReq();
								m_usrmgr.Close();
								dialogShowMessage(getString(R.string.str_ok),getString(R.string.str_regcode_sending));
							} else {
								code = m_usrmgr.RegisterReq();
								m_usrmgr.Close();
								// Registration stops here on a nonzero code: 10020 maps to the
								// same-name message, 20018 to the network-error message and
								// anything else to the wait message, and no countdown starts.
								if(code != 0){
									switch (code) {
									case 10020:
										resid = R.string.user_register_same_name;
										break;
									case 20018:
										resid = R.string.login_net_error;
										break;
									default:
										resid = R.string.login_wait_minute;
										break;
									}
									Toast.makeText(UsrRegister.this,
										resid, Toast.LENGTH_LONG).show();
									return;
								}
								dialogShowMessage(getString(R.string.str_ok),getString(R.string.str_regcode_sending));
							}
							Long nowtime = new Date().getTime() / 1000;
							edit_password
							.setInputType(InputType.TYPE_CLASS_TEXT
									+ InputType.TYPE_TEXT_VARIATION_PASSWORD);

								btn_regcode.setBackgroundColor(Color.GRAY);
								btn_regcode.setEnabled(false);
								edit_password.setEnabled(false);
								// These stored values let onCreate, registerIsEnable and
								// forgetpwdIsEnable restore or enforce the cooldown later.
								GlobalValue.Write(mctx, "GetRegCodeTime", ""
										+ nowtime);
								GlobalValue.Write(mctx, "Account", username);
								GlobalValue.Write(mctx, "UsrPwd", password);

							if (isRegister){
								edit_username.setEnabled(false);
								GlobalValue.Write(mctx, "Register", "1");
								
							}
							else{
								GlobalValue.Write(mctx, "Register", "0");
							}

							// Timer.schedule throws IllegalStateException for a task that was
							// already scheduled or a timer that was cancelled; the empty catch
							// absorbs it.
							try {
								seconds = nowtime;
								timer.schedule(task, 0, 1000);
							} catch (Exception e) {}

					}
			}
		});

		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String password = edit_password.getText().toString().trim();
				String username = edit_username.getText().toString().trim();

				finished = false;
				// Stays as the code-error message when the only failing check is a code whose
				// length is not exactly 6.
				int resId = R.string.str_regcode_error;
					checks:if(username.isEmpty())
						resId =R.string.account_is_empty;
					else if(username.length()<5)
						resId = R.string.error_tip_username_short;
					else if(password.isEmpty()){
						resId = R.string.error_tip_password;break checks;
					}else if(password.length()<5){
						resId = R.string.str_userpwd_lens_err;break checks;
					}
					else if(edit_regcode.getText().toString().length()!=6){
						break checks;
					}
					else{
						m_usrmgr = UsrMgr.getInstance(mctx);
						m_usrmgr.newClient(username, password);
						if (isRegister) {
							int res = m_usrmgr.RegisterNow(edit_regcode.getText().toString().getBytes());

							m_usrmgr.Close();
							// 0 and 10020 both count as success. 10019, 10005 and 1062 map to
							// their own messages, 20018 to the network message, and any other code
							// keeps the code-error message.
							if (res != 0 && res != 10020) {
								if(res ==10019){
									resId = R.string.str_regcode_error;
									break checks;
								}
								else if(res ==10005){
									resId = R.string.str_reinput_regcode;
									break checks;
								}
								else if(res ==1062){
									dialogShowMessage(getString(R.string.user_register_same_name),"");
									resId = R.string.user_register_same_name;
									break checks;
								}
								else if(res ==20018)
									resId = R.string.login_net_error;
								break checks;
							}

							// Marks success before the dialog shows, so pressing OK finishes the
							// screen. Writing "0" as the request time ends the cooldown that the
							// enable checks look at.
							finished = true;
							dialogShowMessage(getString(R.string.str_regok),"");
							GlobalValue.Write(mctx, "GetRegCodeTime", "0");
							return;
						} else {
							int code = m_usrmgr.ModifyUsrPwd(edit_regcode
									.getText().toString().getBytes());
							// Password reset succeeds only on 0; every other code falls through to
							// the toast below with the message chosen here.
							if (code == 0) {
								m_usrmgr.Close();
								finished = true;
								dialogShowMessage(
										getString(R.string.str_modify_pwd_ok), "");
								GlobalValue.Write(mctx, "GetRegCodeTime", "0");
								return;
							} else if (code == 20018) {
								resId = R.string.login_net_error;
								m_usrmgr.Close();
							} else if (code == 10019) {
								resId = R.string.str_regcode_error;
							} else if (code == 1062) {
								resId = R.string.user_register_same_name;
								dialogShowMessage(
										getString(R.string.user_register_same_name),
										"");
							} else {
								resId = R.string.error_password_mistake;
								m_usrmgr.Close();
							}
							
						}
					}
					// Reached only on failure paths, since both success paths return earlier.
					Toast.makeText(UsrRegister.this, resId, Toast.LENGTH_LONG).show();
					return;
			}
		});
		// A single dialog reused for every message; setCancelable(false) leaves the positive
		// button as the only way to dismiss it.
		mAlertDialog = new AlertDialog.Builder(this).setTitle("")
				.setMessage("")
				.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								mAlertDialog.cancel();

								if(finished){
									// After a successful action, records 2 through
									// ActivityResultCode and then closes this screen.
									ActivityResultCode.setLogout(2);
									finish();
								}
							}
						}).create();
		mAlertDialog.setCancelable(false);
	}

	/**
	 * Runs on the Timer's background thread, so it only posts an empty message to the handler.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			handler.sendEmptyMessage(0);

		}
	};
	Timer timer;
	Handler handler;

	/**
	 * If the dialog is already showing, its title and message are replaced in place rather than a
	 * second dialog opening.
	 */
	protected void dialogShowMessage(String title, String msg) {
		mAlertDialog.setTitle(title);
		mAlertDialog.setMessage(msg);

		if (!mAlertDialog.isShowing())
			mAlertDialog.show();
	}

	public static boolean checkEmail(String email) {
		boolean flag = false;
		try {
			Pattern regex = Pattern
					.compile("^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");
			Matcher matcher = regex.matcher(email);
			flag = matcher.matches();
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	/**
	 * Accepts exactly 11 digits starting with 1 followed by one of 3, 4, 5, 7, 8 or 9. For
	 * example, "13800000000" matches and "12800000000" does not.
	 */
	public static boolean checkMobileNumber(String mobileNumber) {
		boolean flag = false;
		try {
			Pattern regex = Pattern.compile("^1[345789]\\d{9}$");
			Matcher matcher = regex.matcher(mobileNumber);
			flag = matcher.matches();
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}
}
