package www.glinkwin.com.glink.ui;

import android.widget.TextView;

import org.junit.Test;

import java.io.InputStream;

import device.Robot;
import www.doorway.com.clean.R;
import www.glinkwin.com.glink.AppTest;
import www.glinkwin.com.glink.SDJ.SmartDoorMainActivity;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class UpdateAppTest extends AppTest {
    /** A robot of the update's kind running app ver; the main screen of its owner. */
    SmartDoorMainActivity robotRunning(String account, String cid, String appVer, Robot.Device[] d) throws Exception {
        register(account, "secret1");
        d[0] = bind(account, "secret1", cid, "Robot", "devpw123");
        d[0].notify.put("name", "[SDJ]5611");
        d[0].notify.put("app ver", appVer);
        return (SmartDoorMainActivity) login(account, "secret1");
    }

    /** Confirms the update the main screen offers; waits for the screen's last word. */
    UpdateApp update(SmartDoorMainActivity main, int result) {
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        UpdateApp u = next(main, UpdateApp.class);
        u.findViewById(R.id.update_ok).performClick();
        String expected = u.getString(result);
        waitFor(() -> expected.equals(((TextView) u.findViewById(R.id.update_text)).getText().toString()));
        return u;
    }

    @Test
    public void outOfDateRobotTakesTheUpdate() throws Exception {
        Robot.Device[] d = new Robot.Device[1];
        update(robotRunning("13830000001", "UPDATE0000000001", "41", d), R.string.str_update_ok);
        InputStream in = ctx.getAssets().open("27979a2cd7f1fe2b0a819eae54ab296d.tar.zip");
        assertArrayEquals(in.readAllBytes(), d[0].firmware);
    }

    @Test
    public void refusedUpdateSaysSo() throws Exception {
        Robot.Device[] d = new Robot.Device[1];
        SmartDoorMainActivity main = robotRunning("13830000002", "UPDATE0000000002", "41", d);
        d[0].refuseUpdate = true;
        update(main, R.string.str_update_err);
        assertNull(d[0].firmware);
    }

    @Test
    public void upToDateRobotIsOfferedNothing() throws Exception {
        Robot.Device[] d = new Robot.Device[1];
        SmartDoorMainActivity main = robotRunning("13830000003", "UPDATE0000000003", "42", d);
        waitFor(() -> SSUDPClientGroup.size() == 1
                && "VER:42".equals(SSUDPClientGroup.objectOfIndex(0).device.version));
        assertNull(shadowOf(main).peekNextStartedActivity());
    }
}
