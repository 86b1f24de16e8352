/*
 * Walks a user through adding a device against the shared Robot: by CID on the add form, through a
 * robot's Wi-Fi access point found in a scan, and through the netset screen. It also checks that
 * bad input is refused, that scanning resumes and that the bind screen closes its socket. Screens
 * started through open are recorded in opened so that stopScreens can pause and stop them after
 * each test. back hands a finished screen's cancelled result to the screen below it, so a test
 * unwinds its screens in reverse order of opening.
 */
package www.glinkwin.com.glink.BindDevice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.AppTest;
import www.glinkwin.com.glink.SDJ.SmartDoorMainActivity;
import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.ui.DeviceConfig;
import www.glinkwin.com.glink.ui.Device_netset;
import www.glinkwin.com.glink.usrmgr.GlobalValue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddDeviceTest extends AppTest {
    /**
     * Controllers a test has opened with open or built itself and added; stopScreens takes each
     * through pause and stop.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** The networks around the host (robot APs added by a test). */
    private void wifi(ScanResult... around) {
        // Replaces the shadow WifiManager's scan results with a copy of the given ones; calling it
        // with none leaves an empty scan.
        ShadowWifiManager wifi = shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE));
        wifi.setScanResults(new ArrayList<>(Arrays.asList(around)));
    }

    @Before
    public void homeWifi() {
        // JUnit runs AppTest's startApp first, so ctx is set here; tests that need robot access
        // points call wifi again with the whole list, repeating HomeNet where it should stay.
        wifi(ShadowScanResult.newInstance("HomeNet", "a4:5e:60:01:02:03", "", -40, 2412));
    }

    @After
    public void stopScreens() {
        // Runs before AppTest's stopApp, so the screens are stopped before the app's shared state
        // is torn down.
        for (ActivityController<?> c : opened)
            c.pause().stop();
    }

    /** Builds the screen from started last, kept so that it is stopped as Android would. */
    private <T extends Activity> T open(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when the started intent names another class than the one the test expects.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup takes the screen through create, start and resume; its controller is kept for
        // stopScreens.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** done has finished: Android returns to the screen that started it. */
    private static void back(Activity to, Activity done) {
        // receiveResult matches done's intent against the started requests to recover the request
        // code, then delivers RESULT_CANCELED with no data, the result Android gives for a screen
        // that finished without setting one.
        assertTrue(done.isFinishing());
        shadowOf(to).receiveResult(done.getIntent(), Activity.RESULT_CANCELED, null);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static int pages(Activity main) {
        // Tests read the pager's page count as the number of devices the main screen shows; it is
        // 1 after a single add.
        return ((ViewPager) main.findViewById(R.id.vPager)).getAdapter().getCount();
    }

    private void apRobot(String cid, String pwd) {
        // Adds the device with pwd and the name "Robot", switches the Robot's access-point side to
        // AP mode for that CID, and stores the loopback address under DeviceConfig.AP_ADDR so the
        // app's configuration traffic reaches the Robot on this host.
        robot.add(cid, pwd, "Robot");
        robot.ap.apMode(cid);
        GlobalValue.Write(ctx, DeviceConfig.AP_ADDR, "127.0.0.1");
    }

    @Test
    public void addByCid() throws Exception {
        // The account is registered and logged in without devices; the device is only added to the
        // Robot, so the save below is what binds it.
        register("13800000501", "secret1");
        Activity main = login("13800000501", "secret1");
        robot.add("ADDCID0000000501", "devpw1", "Den");
        main.findViewById(R.id.device_add).performClick();
        Device_add add = open(main, Device_add.class);
        type(add, R.id.edit_name, "Den");
        // The CID is typed in lower case while the Robot knows it in upper case; the wait on its
        // links at the end shows the app still reaches it.
        type(add, R.id.edit_cid, "addcid0000000501");
        type(add, R.id.edit_pwd, "devpw1");
        add.findViewById(R.id.device_save).performClick();
        // Saving finishes the add screen; main then receives its cancelled result and shows the
        // new device's page.
        back(main, add);
        assertEquals(1, pages(main));
        // A non-empty links list means the app's client has connected to the device on the Robot.
        waitFor(() -> !robot.device("ADDCID0000000501").links().isEmpty());
    }

    @Test
    public void addFormsRefuseBadInput() throws Exception {
        register("13800000502", "secret1");
        bind("13800000502", "secret1", "ADDCID0000000502", "Den", "devpw1");
        Activity main = login("13800000502", "secret1");
        main.findViewById(R.id.device_add).performClick();
        Device_add add = open(main, Device_add.class);
        type(add, R.id.edit_name, "Den");
        // Fifteen characters, one short of the 16-character CIDs used elsewhere, so the length
        // check fires and the screen stays open.
        type(add, R.id.edit_cid, "ADDCID000000050");
        type(add, R.id.edit_pwd, "devpw1");
        add.findViewById(R.id.device_save).performClick();
        assertEquals(add.getString(R.string.str_cid_lens_err), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        type(add, R.id.edit_cid, "ADDCID0000000502");
        add.findViewById(R.id.device_save).performClick();
        // With the right length, the CID that bind tied to this account above is refused as
        // already there.
        assertEquals(add.getString(R.string.str_cid_exist), ShadowToast.getTextOfLatestToast());

        // Built without a starting intent; the two toasts show its bind checks run with the Wi-Fi
        // password first and the device name second.
        Device_ble_add form = Robolectric.buildActivity(Device_ble_add.class).setup().get();
        type(form, R.id.edit_ssid, "HomeNet");
        type(form, R.id.edit_name, "Den");
        form.findViewById(R.id.btn_bind).performClick();
        assertEquals(form.getString(R.string.str_netwifipwd_input), ShadowToast.getTextOfLatestToast());
        type(form, R.id.edit_wifipwd, "wifipass");
        // The password is now filled and the name cleared, so only the name check can fail.
        type(form, R.id.edit_name, "");
        form.findViewById(R.id.btn_bind).performClick();
        assertEquals(form.getString(R.string.str_devicename_null), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    @Test
    public void addThroughAccessPoint() throws Exception {
        String cid = "ADDCID0000000503";
        // Empty device password; the scan below holds the home network and one access point named
        // as the robot's, and the add screen lists only the latter.
        apRobot(cid, "");
        wifi(ShadowScanResult.newInstance("HomeNet", "a4:5e:60:01:02:03", "", -40, 2412),
                ShadowScanResult.newInstance("IMASS-0503", "02:00:00:00:05:03", "", -40, 2412));
        register("13800000503", "secret1");
        Activity main = login("13800000503", "secret1");
        main.findViewById(R.id.device_add).performClick();
        Device_add add = open(main, Device_add.class);
        ListView list = add.findViewById(R.id.scanListView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Exactly one row: HomeNet is not offered, only the IMASS access point.
        assertEquals(1, list.getAdapter().getCount());

        // No click opens this form: Device_add started it itself after finding the robot's access
        // point.
        Device_ble_add form = open(add, Device_ble_add.class);
        type(form, R.id.edit_ssid, "HomeNet");
        type(form, R.id.edit_wifipwd, "wifipass");
        type(form, R.id.edit_name, "Hall");
        form.findViewById(R.id.btn_bind).performClick();
        // The bind click opens Device_bind_now, which sends the home network's SSID and password
        // to the Robot's AP side.
        Device_bind_now bind = open(form, Device_bind_now.class);
        // The test takes restart_camera_list rising above zero (AppTest resets it to 0) as the
        // sign that binding is done; idle then lets the result dialog appear.
        waitFor(() -> ActivityResultCode.restart_camera_list > 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(bind.getString(R.string.str_bind_mydevice_ok), shadowOf(done).getTitle().toString());
        // The Robot's AP side recorded, for this CID, the network name and password the form was
        // given.
        assertEquals("HomeNet", robot.ap.ssid.get(cid));
        assertEquals("wifipass", robot.ap.psk.get(cid));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Unwinds in reverse order of opening, each screen getting its finished child's cancelled
        // result.
        back(form, bind);
        back(add, form);
        back(main, add);
        // Main, on that result, started a fresh SmartDoorMainActivity; that new one is the screen
        // that shows the device.
        main = open(main, SmartDoorMainActivity.class);
        assertEquals(1, pages(main));
        waitFor(() -> !robot.device(cid).links().isEmpty());
    }

    @Test
    public void netsetConfiguresTheRobotAndAddsIt() throws Exception {
        String cid = "ADDCID0000000504";
        apRobot(cid, "oldpass1");
        register("13800000504", "secret1");
        login("13800000504", "secret1");
        Device_netset set = Robolectric.buildActivity(Device_netset.class).setup().get();
        // The CID and the device password are filled in from the Robot's AP side after the screen
        // is up, so the test waits for the CID before it reads the password.
        waitFor(() -> cid.equals(((EditText) set.findViewById(R.id.edit_cid)).getText().toString()));
        assertEquals("oldpass1", ((EditText) set.findViewById(R.id.edit_pwd)).getText().toString());
        type(set, R.id.edit_ssid, "HomeNet");
        type(set, R.id.edit_wifipwd, "wifipass");
        type(set, R.id.edit_pwd, "newpass1");
        set.findViewById(R.id.device_save).performClick();
        // Saving sends the new device password and the home network; the Robot's stored device
        // password changing to newpass1 is the sign it was applied.
        waitFor(() -> "newpass1".equals(robot.device(cid).pwd));
        assertEquals("HomeNet", robot.ap.ssid.get(cid));
        Activity main = open(set, SmartDoorMainActivity.class);
        assertTrue(main.isFinishing()); // it bound the device to the account and starts again
        // The second main screen is the one that stays and shows the bound device.
        main = open(main, SmartDoorMainActivity.class);
        assertEquals(1, pages(main));
        waitFor(() -> !robot.device(cid).links().isEmpty());
    }

    @Test
    public void twoRobotsInOneScanOpenOneForm() {
        // Two robot access points appear in one scan; the list shows both, but the screen must
        // start the bind form once, not once per robot.
        wifi(ShadowScanResult.newInstance("IMASS-0505", "02:00:00:00:05:05", "", -40, 2412),
                ShadowScanResult.newInstance("IMASS-0506", "02:00:00:00:05:06", "", -40, 2412));
        ActivityController<Device_add> c = Robolectric.buildActivity(Device_add.class).setup();
        opened.add(c);
        ListView list = c.get().findViewById(R.id.scanListView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        int forms = 0;
        // getNextStartedActivity removes each intent it returns, so the loop drains every start
        // and ends on null; intents without a component are skipped.
        for (Intent i; (i = shadowOf(c.get()).getNextStartedActivity()) != null; ) // also the permission request
            if (i.getComponent() != null && Device_ble_add.class.getName().equals(i.getComponent().getClassName()))
                forms++;
        assertEquals(1, forms);
    }

    @Test
    public void scanGoesOnWhenTheScreenComesBack() {
        ActivityController<Device_add> c = Robolectric.buildActivity(Device_add.class).setup();
        opened.add(c);
        ListView list = c.get().findViewById(R.id.scanListView);
        // The screen is stopped straight after setup, while its first scan round runs.
        c.pause().stop();
        long end = System.currentTimeMillis() + 4000;
        waitFor(() -> System.currentTimeMillis() > end); // the round under way ends
        // The robot's access point appears only after the screen is stopped, so it can reach the
        // list only if scanning starts again on restart.
        wifi(ShadowScanResult.newInstance("IMASS-0507", "02:00:00:00:05:07", "", -40, 2412));
        c.restart().start().resume();
        waitFor(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void bindScreenLetsGoOfTheRobotWhenLeft() throws Exception {
        // The AP address points at this host but no device is in AP mode yet, so the first bind
        // screen gets no answer before it is left.
        GlobalValue.Write(ctx, DeviceConfig.AP_ADDR, "127.0.0.1");
        ActivityController<Device_bind_now> c = Robolectric.buildActivity(Device_bind_now.class).setup();
        // deviceConfig is set once the screen has opened its connection; the back press has to
        // come after that for the close check to mean anything.
        waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(c.get(), "deviceConfig") != null);
        c.get().onBackPressed(); // the system's back, before the robot answered
        c.pause().stop();
        assertTrue(configClosed(c.get()));

        String cid = "ADDCID0000000508";
        apRobot(cid, "");
        register("13800000508", "secret1");
        login("13800000508", "secret1");
        // Param fields are set directly as the Wi-Fi form would have left them, since this bind
        // screen is built without one; bssid is six bytes, the length of a MAC address.
        Param.ssid = "HomeNet";
        Param.psk = "wifipass";
        Param.devName = "Hall";
        Param.bssid = new byte[6];
        ActivityController<Device_bind_now> done = Robolectric.buildActivity(Device_bind_now.class).setup();
        // Same completion signal and dialog as in addThroughAccessPoint; after a finished bind the
        // socket must also be closed once the screen stops.
        waitFor(() -> ActivityResultCode.restart_camera_list > 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        done.pause().stop();
        assertTrue(configClosed(done.get()));
    }

    private static boolean configClosed(Device_bind_now bind) {
        // Reads the screen's private deviceConfig field and then its private mSock datagram socket
        // by reflection; true once that socket is closed.
        DeviceConfig dc = org.robolectric.util.ReflectionHelpers.getField(bind, "deviceConfig");
        return org.robolectric.util.ReflectionHelpers.<java.net.DatagramSocket>getField(dc, "mSock").isClosed();
    }
}
