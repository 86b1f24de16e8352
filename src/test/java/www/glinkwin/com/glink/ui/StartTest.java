/*
 * Covers app start and sign-in. The splash screen hands over to password login, and a registered
 * account reaches the main device screen. A wrong password is refused with a toast, and a few
 * screens open directly and close.
 */
package www.glinkwin.com.glink.ui;

import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.AppTest;
import www.glinkwin.com.glink.Login.PasswdLogin;
import www.glinkwin.com.glink.SDJ.SDJClearTime;
import www.glinkwin.com.glink.SDJ.SmartDoorMainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {
    @Test
    public void splashOpensPasswordLogin() {
        Load load = Robolectric.buildActivity(Load.class).setup().get();
        // Runs the main-looper tasks due within the next 600 ms. By then the splash must have
        // finished and started the login screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(load.isFinishing());
        next(load, PasswdLogin.class);
    }

    @Test
    public void registeredAccountLogsInToTheDeviceList() throws Exception {
        register("13800000001", "secret1");
        // login returns the screen that sign-in ends on, which must be the main device screen.
        assertTrue(login("13800000001", "secret1") instanceof SmartDoorMainActivity);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        register("13800000002", "secret1");
        PasswdLogin login = Robolectric.buildActivity(PasswdLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.accountedit)).setText("13800000002");
        ((EditText) login.findViewById(R.id.passwordedit)).setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        // The expected text is read from the app's own string resource, so the check follows
        // whichever translation is in use.
        String expected = login.getString(R.string.error_password_mistake);
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // A refused login leaves the login screen open.
        assertTrue(!login.isFinishing());
    }

    @Test
    public void screensNothingStartsOpenByIntent() {
        // Each of these screens must inflate its layout when it is started with no extras.
        assertEquals(R.id.dlg_layout, Robolectric.buildActivity(SYWWaitProgress.class).setup().get()
                .findViewById(R.id.dlg_layout).getId());
        assertTrue(Robolectric.buildActivity(SDJClearTime.class).setup().get().findViewById(R.id.add).isShown());
    }

    @Test
    public void aboutScreenOpensAndGoesBack() {
        aboutus about = Robolectric.buildActivity(aboutus.class).setup().get();
        about.findViewById(R.id.back).performClick();
        assertTrue(about.isFinishing());
    }
}
