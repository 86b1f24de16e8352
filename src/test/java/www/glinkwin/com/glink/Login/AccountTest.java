/*
 * Drives the account screens end to end: registration with an SMS code read from the account
 * service's outbox through code, password reset, password and pattern login, switching between
 * them, and logout. Small helpers click and type on view ids, wait for a given toast, press the
 * positive button of the latest alert dialog and draw patterns with touch events. Several tests
 * seed the registration cooldown or the pattern settings directly in stored preferences instead of
 * going through the screens.
 */
package www.glinkwin.com.glink.Login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.AppTest;
import www.glinkwin.com.glink.SDJ.SmartDoorMainActivity;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.Load;
import www.glinkwin.com.glink.ui.Setting;
import www.glinkwin.com.glink.usrmgr.GlobalValue;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for the toast with text id, then forgets the toasts shown so far. */
    private void toast(int id) {
        String t = ctx.getString(id);
        waitFor(() -> t.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    private static void ok() {
        // The click is followed by idle so the work the dialog's button posts has run before the
        // test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PasswdLogin form() {
        return Robolectric.buildActivity(PasswdLogin.class).setup().get();
    }

    /** Draws a pattern through the dots (0-8, row by row) with touch events. */
    private static void draw(View v, int... dots) {
        // The view is split into a 3 by 3 grid of cells c wide, using the shorter side; dot d sits
        // at column d % 3 and row d / 3, half a cell in. For a 300 by 300 view c is 100, so dot 5
        // is touched at (250, 150) and dot 8 at (250, 250).
        float c = Math.min(v.getWidth(), v.getHeight()) / 3f;
        // A view not yet laid out has zero size, and every touch would land at the origin.
        assertTrue(c > 0);
        for (int i = 0; i < dots.length; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    (dots[i] % 3 + .5f) * c, (dots[i] / 3 + .5f) * c, 0));
        // The first dot gets ACTION_DOWN, the others ACTION_MOVE, and this ACTION_UP ends the
        // stroke.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void newUserRegistersThenLogsIn() throws Exception {
        PasswdLogin login = form();
        click(login, R.id.register);
        UsrRegister reg = next(login, UsrRegister.class);
        type(reg, R.id.passwordedit, "secret1");
        // A five-digit number and an e-mail address are both refused with the same phone-number
        // toast before any code is sent.
        for (String bad : new String[]{"12345", "me@mail"}) {
            type(reg, R.id.accountedit, bad);
            click(reg, R.id.btn_regcode);
            toast(R.string.error_tip_phone_error);
        }
        type(reg, R.id.accountedit, "13800000101");
        click(reg, R.id.btn_regcode);
        ok();
        // After a code is sent the button stays disabled for the cooldown.
        assertFalse(reg.findViewById(R.id.btn_regcode).isEnabled());
        String code = code("13800000101");
        // Adding one and wrapping at a million gives a six-digit code that differs from the real
        // one: 123456 becomes 123457 and 999999 becomes 000000.
        type(reg, R.id.regcode, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        click(reg, R.id.btn_login);
        toast(R.string.str_regcode_error);
        type(reg, R.id.regcode, code);
        click(reg, R.id.btn_login);
        ok();
        assertTrue(reg.isFinishing());

        // Asking again for the now registered number is refused with the same-name toast.
        click(login, R.id.register);
        reg = next(login, UsrRegister.class);
        type(reg, R.id.accountedit, "13800000101");
        type(reg, R.id.passwordedit, "secret1");
        click(reg, R.id.btn_regcode);
        toast(R.string.user_register_same_name);

        Activity main = login("13800000101", "secret1");
        assertTrue(main instanceof SmartDoorMainActivity);
        assertFalse(main.isFinishing());
    }

    @Test
    public void codeCanBeAskedAgainAfterTheCooldown() throws Exception {
        // GetRegCodeTime is stored in seconds; setting it 294 s back with extra register 1 opens
        // the screen inside its cooldown, code button and password field disabled, and the button
        // must come back within waitFor's 10 s limit.
        GlobalValue.Write(ctx, "GetRegCodeTime", "" + (System.currentTimeMillis() / 1000 - 294));
        GlobalValue.Write(ctx, "Account", "13800000107");
        UsrRegister reg = Robolectric.buildActivity(UsrRegister.class,
                new Intent(ctx, UsrRegister.class).putExtra("register", 1)).setup().get();
        Button btn = reg.findViewById(R.id.btn_regcode);
        EditText pwd = reg.findViewById(R.id.passwordedit);
        assertFalse(btn.isEnabled() || pwd.isEnabled());
        waitFor(btn::isEnabled);
        assertEquals(reg.getString(R.string.lb_get_code), btn.getText().toString());
        pwd.setText("secret1");
        // After the button is back, 1.5 s more of looper turns must leave the typed password in
        // place and still masked.
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals("secret1", pwd.getText().toString());
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        btn.performClick();
        // The click sends a new code to the account saved under Account.
        assertNotNull(code("13800000107"));
    }

    @Test
    public void forgottenPasswordIsReset() throws Exception {
        register("13800000102", "secret1");
        PasswdLogin login = form();
        type(login, R.id.accountedit, "13800000102");
        click(login, R.id.forget_pwd);
        UsrRegister reg = next(login, UsrRegister.class);
        // The account typed on the login form is carried into the reset screen.
        assertEquals("13800000102", text(reg, R.id.accountedit));
        type(reg, R.id.passwordedit, "secret2");
        click(reg, R.id.btn_regcode);
        ok();
        type(reg, R.id.regcode, code("13800000102"));
        click(reg, R.id.btn_login);
        // The reset ends with the modify-password dialog, after which the old password is refused
        // and the new one logs in.
        assertEquals(reg.getString(R.string.str_modify_pwd_ok),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ok();
        assertTrue(reg.isFinishing());

        type(login, R.id.passwordedit, "secret1");
        click(login, R.id.btn_login);
        toast(R.string.error_password_mistake);
        assertTrue(login("13800000102", "secret2") instanceof SmartDoorMainActivity);
    }

    @Test
    public void passwordLoginShowsTheAccountsDevices() throws Exception {
        register("13800000103", "secret1");
        bind("13800000103", "secret1", "ACCTLOGIN0000001", "Robo", "devpwd1");
        // A login with an empty form is refused with a toast.
        click(form(), R.id.btn_login);
        toast(R.string.account_is_empty);
        Activity main = login("13800000103", "secret1");
        // After login the show_img view is gone and the client group holds a client for the bound
        // CID.
        assertEquals(View.GONE, main.findViewById(R.id.show_img).getVisibility());
        assertTrue(SSUDPClientGroup.containsCID("ACCTLOGIN0000001"));
    }

    @Test
    public void weChatEntryIsHiddenWithoutWeChat() {
        assertEquals(View.GONE, form().findViewById(R.id.wx_login).getVisibility());
    }

    @Test
    public void patternSetInSettingsUnlocksTheApp() throws Exception {
        register("13800000104", "secret1");
        login("13800000104", "secret1");
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        click(setting, R.id.setting_pattern);
        View view = setting.findViewById(R.id.mLocusPassWordView);
        // The pattern view gets its size only after layout, and draw needs that size.
        waitFor(() -> view.getWidth() > 0);
        draw(view, 0, 4, 8, 5);
        toast(R.string.str_pattern_set);

        // Exit ends the session, so the login form built next goes straight to the pattern screen.
        UsrMgr.Exit();
        LockPatternLogin lock = next(form(), LockPatternLogin.class);
        View lpwv = lock.findViewById(R.id.mLocusPassWordView);
        // A wrong pattern shows the error toast and keeps the screen open; the pattern set above
        // then opens the main screen and leaves a session that can log in.
        draw(lpwv, 0, 1, 2);
        toast(R.string.str_input_pwd_err);
        assertFalse(lock.isFinishing());
        draw(lpwv, 0, 4, 8, 5);
        next(lock, SmartDoorMainActivity.class);
        assertEquals(0, UsrMgr.getInstance(ctx).Login());
    }

    @Test
    public void patternScreenSwitchesToPasswordOrWipes() {
        // The pattern and the login mode are written straight into USERINFO, so the lock screen
        // opens without a pattern having been drawn.
        SharedPreferences u = ctx.getSharedPreferences("USERINFO", 0);
        u.edit().putString("password", "012").putString("loginMode", "login_pattern")
                .putString("normal_password", "secret1").commit();
        LockPatternLogin lock = Robolectric.buildActivity(LockPatternLogin.class).setup().get();
        // The switch opens the password form, which still offers the switch back.
        click(lock, R.id.login_type_change1);
        PasswdLogin form = next(lock, PasswdLogin.class);
        assertFalse(form.isFinishing());
        assertTrue(form.findViewById(R.id.login_type_change).isShown());

        lock = Robolectric.buildActivity(LockPatternLogin.class).setup().get();
        // After the confirm dialog, a lost pattern clears the stored pattern to an empty string
        // and opens Load.
        click(lock, R.id.pwd_lost);
        ok();
        next(lock, Load.class);
        assertEquals("", u.getString("password", null));
    }

    @Test
    public void logoutShowsTheLoginForm() throws Exception {
        register("13800000105", "secret1");
        register("13800000106", "secret1");
        bind("13800000105", "secret1", "ACCTLOGOUT000001", "Robo", "devpwd1");
        Activity main = login("13800000105", "secret1");
        // Pattern login is turned on before logging out, yet the test expects the password form
        // with the account kept, not the pattern screen.
        ctx.getSharedPreferences("USERINFO", 0).edit().putString("password", "012")
                .putString("loginMode", "login_pattern").commit();
        click(main, R.id.image_setting);
        Setting setting = next(main, Setting.class);
        click(setting, R.id.setting_logout);
        // Setting reports logout to the main screen with result code 2.
        assertEquals(2, shadowOf(setting).getResultCode());
        // The result is handed to main by hand, with request code 0, followed by the resume
        // Android would give it on return.
        shadowOf(main).callOnActivityResult(0, 2, null);
        getInstrumentation().callActivityOnResume(main);
        assertTrue(main.isFinishing());
        PasswdLogin form = next(main, PasswdLogin.class);
        assertFalse(form.isFinishing());
        assertEquals("13800000105", text(form, R.id.accountedit));
        assertEquals("", text(form, R.id.passwordedit));

        login("13800000106", "secret1");
        // Logging in as the second account, which has no devices, leaves no clients from the
        // first.
        assertEquals(0, SSUDPClientGroup.size());
    }

    @Test
    public void cooldownGoesOnAfterLeavingTheScreenBriefly() throws Exception {
        // 297 s back leaves the cooldown nearly over; stopping and restarting the screen must not
        // end its countdown, so the button still comes back within waitFor's limit.
        GlobalValue.Write(ctx, "GetRegCodeTime", "" + (System.currentTimeMillis() / 1000 - 297));
        GlobalValue.Write(ctx, "Account", "13800000108");
        org.robolectric.android.controller.ActivityController<UsrRegister> c = Robolectric.buildActivity(
                UsrRegister.class, new Intent(ctx, UsrRegister.class).putExtra("register", 1)).setup();
        Button btn = c.get().findViewById(R.id.btn_regcode);
        assertFalse(btn.isEnabled());
        c.pause().stop(); // e.g. to read the SMS
        c.restart().start().resume();
        waitFor(btn::isEnabled);
    }
}
