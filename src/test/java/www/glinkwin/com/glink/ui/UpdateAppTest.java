/*
 * Tests the firmware update offer for a bound robot that reports its name and app version through
 * its notify entries. After login, the main screen opens UpdateApp when the name matches the
 * bundled package and the version is 41, but not for version 42 or a longer name. update confirms
 * the offer and waits for the result text, and the robot's firmware field shows what it received.
 * Two tests call SSUDPUpdate and IOTUpdate directly.
 */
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
        // d is a one-slot array, so the caller gets the bound device back as well as the screen.
        d[0] = bind(account, "secret1", cid, "Robot", "devpw123");
        // These notify entries make up the device info that the app checks against the package.
        d[0].notify.put("name", "[SDJ]5611");
        d[0].notify.put("app ver", appVer);
        return (SmartDoorMainActivity) login(account, "secret1");
    }

    /** Confirms the update the main screen offers; waits for the screen's last word. */
    UpdateApp update(SmartDoorMainActivity main, int result) {
        // Waits for the main screen to start the update screen, then confirms the update on it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        UpdateApp u = next(main, UpdateApp.class);
        u.findViewById(R.id.update_ok).performClick();
        String expected = u.getString(result);
        // Finished once update_text shows the given string resource, whether that is success or
        // error.
        waitFor(() -> expected.equals(((TextView) u.findViewById(R.id.update_text)).getText().toString()));
        return u;
    }

    @Test
    public void outOfDateRobotTakesTheUpdate() throws Exception {
        Robot.Device[] d = new Robot.Device[1];
        update(robotRunning("13830000001", "UPDATE0000000001", "41", d), R.string.str_update_ok);
        // The robot must have received exactly the package bundled in the app's assets.
        InputStream in = ctx.getAssets().open("27979a2cd7f1fe2b0a819eae54ab296d.tar.zip");
        assertArrayEquals(in.readAllBytes(), d[0].firmware);
    }

    @Test
    public void refusedUpdateSaysSo() throws Exception {
        Robot.Device[] d = new Robot.Device[1];
        SmartDoorMainActivity main = robotRunning("13830000002", "UPDATE0000000002", "41", d);
        // The robot turns the update down, so the screen ends on the error text and the robot
        // stores nothing.
        d[0].refuseUpdate = true;
        update(main, R.string.str_update_err);
        assertNull(d[0].firmware);
    }

    @Test
    public void upToDateRobotIsOfferedNothing() throws Exception {
        Robot.Device[] d = new Robot.Device[1];
        SmartDoorMainActivity main = robotRunning("13830000003", "UPDATE0000000003", "42", d);
        // Waiting until the robot's version 42 has reached the app gives the no-offer check
        // meaning. An earlier check would pass before any decision was made.
        waitFor(() -> SSUDPClientGroup.size() == 1
                && "VER:42".equals(SSUDPClientGroup.objectOfIndex(0).device.version));
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void robotNamingItsPackageFirstTakesTheUpdate() throws Exception {
        register("13830000004", "secret1");
        Robot.Device d = bind("13830000004", "secret1", "UPDATE0000000004", "Robot", "devpw123");
        // name is removed and put back so that app name comes ahead of it.
        d.notify.remove("name");
        d.notify.put("app name", "27979a2cd7f1fe2b0a819eae54ab296d.tar.zip"); // a line before "name:"
        d.notify.put("name", "[SDJ]5611");
        d.notify.put("app ver", "41");
        update((SmartDoorMainActivity) login("13830000004", "secret1"), R.string.str_update_ok);
        org.junit.Assert.assertNotNull(d.firmware);
    }

    @Test
    public void robotOfAnotherModelIsOfferedNothing() throws Exception {
        register("13830000005", "secret1");
        Robot.Device d = bind("13830000005", "secret1", "UPDATE0000000005", "Robot", "devpw123");
        // A name longer than the package's must not match it.
        d.notify.put("name", "[SDJ]56110"); // the package's name and one more character
        d.notify.put("app ver", "41");
        SmartDoorMainActivity main = (SmartDoorMainActivity) login("13830000005", "secret1");
        waitFor(() -> SSUDPClientGroup.size() == 1
                && "VER:41".equals(SSUDPClientGroup.objectOfIndex(0).device.version));
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void packageHeaderIsCheckedAgainstTheRobotInfo() {
        www.glinkwin.com.glink.ssudp.SSUDPUpdate u = new www.glinkwin.com.glink.ssudp.SSUDPUpdate();
        u.context = ctx;
        byte[] info = "name:[SDJ]5611\napp ver:41\nhard ver:2\ncpu:jzt10\nos:linux-3.10.14\nos release ver:3.8.0\n".getBytes();
        // The info is newline-separated key:value text, parsed from the given offset and length.
        u.saveDeviceInfo(info, 0, info.length);
        org.junit.Assert.assertTrue(u.checkAppUpdate("27979a2cd7f1fe2b0a819eae54ab296d.tar.zip"));
        // The same instance is fed version 42, after which the package no longer applies.
        info = new String(info).replace("app ver:41", "app ver:42").getBytes();
        u.saveDeviceInfo(info, 0, info.length);
        org.junit.Assert.assertFalse(u.checkAppUpdate("27979a2cd7f1fe2b0a819eae54ab296d.tar.zip"));
    }

    @Test
    public void iotUpdateWithoutItsImageSaysSo() {
        www.glinkwin.com.glink.ssudp.IOTUpdate iot = www.glinkwin.com.glink.ssudp.IOTUpdate.getInstance(ctx);
        java.util.List<Integer> got = new java.util.ArrayList<>();
        // Records the kind of every message the updater posts to its handler.
        iot.mHandler = new android.os.Handler(android.os.Looper.getMainLooper()) {
            public void handleMessage(android.os.Message msg) {
                got.add(msg.what);
            }
        };
        try {
            // updateNow returns true even though it will fail; the failure arrives later as
            // MSG_UPDATE_ERR.
            org.junit.Assert.assertTrue(iot.updateNow(0)); // no IoT image is listed
            waitFor(() -> got.contains(www.glinkwin.com.glink.ssudp.IOTUpdate.MSG_UPDATE_ERR));
        } finally {
            iot.updateEnd();
            iot.mHandler = null;
        }
    }
}
