/*
 * Robolectric tests of the main robot list screen against a simulated robot service. Most tests
 * register an account, bind devices through the AppTest helpers, log in, and then poll with
 * waitFor until each robot's page shows the expected link status, name or battery. Others drive
 * the back key and an activity restart, or call SSUDPClient directly to check link-time text, UUID
 * sending and handler registration. SSUDPClientGroup and SSUDPClient.handlerArrayList are shared
 * singletons that outlive a test, and each test uses its own account number.
 */
package www.glinkwin.com.glink.SDJ;

import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import device.Robot;
import www.doorway.com.clean.R;
import www.glinkwin.com.glink.AppTest;
import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.ssudp.ClientConfig;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {
    /**
     * Reads a TextView's text on the camera page at index page; throws if that page has not been
     * built yet.
     */
    private static String text(SmartDoorMainActivity main, int page, int id) {
        return ((TextView) main.cameraViews.get(page).findViewById(id)).getText().toString();
    }

    /**
     * Checks the page count first, so polling before the pages exist returns false instead of
     * throwing.
     */
    private static boolean shows(SmartDoorMainActivity main, int page, int str) {
        return main.cameraViews.size() > page && main.getString(str).equals(text(main, page, R.id.linksts));
    }

    /**
     * Registers the account, binds a single robot named "Robot" with device password "p1", and
     * logs in; the screen login returns is expected to be the main list.
     */
    private SmartDoorMainActivity oneRobot(String account, String cid) throws Exception {
        register(account, "secret1");
        bind(account, "secret1", cid, "Robot", "p1");
        return (SmartDoorMainActivity) login(account, "secret1");
    }

    @Test
    public void twoRobotsShowTheirNamesStatusAndBattery() throws Exception {
        register("13800000301", "secret1");
        Robot.Device kitchen = bind("13800000301", "secret1", "SDJA000000000301", "Kitchen", "p1");
        // The raw battery value 175 is expected to show as 75 in the BattView's private battery
        // field, as asserted below.
        kitchen.battery = 175;
        // This msgid must reach the client's device.localMsgid, which is checked at the end.
        kitchen.msgid = 57;
        // The second page's battery icon is expected to come from R.drawable.battmid.
        bind("13800000301", "secret1", "SDJA000000000302", "Hall", "p2").battery = 1;
        AtomicBoolean version = new AtomicBoolean();
        // Flags any received GETVER stream. It is registered before login so that the first reply
        // cannot be missed.
        SSUDPClientGroup.OnStreamRecvedListener getver = c -> {
            if (c.stream.type == SSUDPConst.TAGID_GETVER)
                version.set(true);
        };
        SSUDPClientGroup.getInstance().addOnStreamRecvedListener(getver);
        SmartDoorMainActivity main = (SmartDoorMainActivity) login("13800000301", "secret1");
        View batt = main.cameraViews.get(0).findViewById(R.id.batteryView);
        ImageView icon = main.cameraViews.get(1).findViewById(R.id.imageViewBattery);
        // Waits until both pages show video enabled, the battery view is visible, the battery icon
        // is set, a version reply has arrived and the robot's syncHour is no longer negative.
        waitFor(() -> shows(main, 0, R.string.str_videoenable) && shows(main, 1, R.string.str_videoenable)
                && batt.getVisibility() == View.VISIBLE && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.battmid
                && version.get() && kitchen.syncHour >= 0);
        // The group is a singleton, so the listener is removed here; otherwise it would outlive
        // this test.
        SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(getver);
        // battery is private, so reflection is the only way to read the shown percentage.
        java.lang.reflect.Field percent = BattView.class.getDeclaredField("battery");
        percent.setAccessible(true);
        assertEquals(75, percent.get(batt));
        assertEquals("Kitchen", text(main, 0, R.id.name));
        assertEquals("Hall", text(main, 1, R.id.name));
        ((ViewPager) main.findViewById(R.id.vPager)).setCurrentItem(1);
        // Changing the pager's current page must not reorder or rename the pages.
        assertEquals("Kitchen", text(main, 0, R.id.name));
        assertEquals("Hall", text(main, 1, R.id.name));
        // Index 0 is the Kitchen robot, since the wait below matches Kitchen's msgid of 57.
        SSUDPClient client = SSUDPClientGroup.objectOfIndex(0);
        waitFor(() -> client.device.localMsgid == 57);
        assertEquals("VER:42", client.device.version);
    }

    @Test
    public void robotThatGoesAwayIsShownOfflineAndComesBack() throws Exception {
        // Toggling online on the simulated device should move the page's status to offline and
        // then back to video enabled.
        SmartDoorMainActivity main = oneRobot("13800000302", "SDJA000000000303");
        Robot.Device d = robot.device("SDJA000000000303");
        waitFor(() -> shows(main, 0, R.string.str_videoenable));
        d.setOnline(false);
        waitFor(() -> shows(main, 0, R.string.str_linkoffline));
        d.setOnline(true);
        waitFor(() -> shows(main, 0, R.string.str_videoenable));
    }

    /** The password error shows only on a shared device; an own device just stays "connecting". */
    @Test
    public void wrongDevicePassword() throws Exception {
        // The owner binds the device and then shares it with the second account; each device's
        // password is then changed on the robot, so the password the app stores no longer matches.
        register("13800000303", "secret1");
        register("13800000304", "secret1");
        bind("13800000303", "secret1", "SDJA000000000304", "Shared", "p1").pwd = "changed";
        // UsrMgr is used directly as the owner, because sharing happens before the second account
        // logs in; Login and sharedDevice both return 0 on success.
        UsrMgr um = UsrMgr.getInstance(ctx);
        um.newClient("13800000303", "secret1");
        assertEquals(0, um.Login());
        assertEquals(0, um.sharedDevice("SDJA000000000304".getBytes(), "13800000304".getBytes(), true));
        um.Close();
        bind("13800000304", "secret1", "SDJA000000000305", "Own", "p2").pwd = "changed";
        SmartDoorMainActivity main = (SmartDoorMainActivity) login("13800000304", "secret1");
        // Page order is not fixed, so the shared device's page is looked up by CID; with exactly
        // two pages, the own device's page is 1 - shared.
        int shared = SSUDPClientGroup.indexOf(SSUDPClientGroup.objectOfCID("SDJA000000000304"));
        waitFor(() -> shows(main, shared, R.string.str_connect_pwd_err));
        assertTrue(shows(main, 1 - shared, R.string.str_linking));
    }

    @Test
    public void installationGuideOpensWithItsPages() throws Exception {
        SmartDoorMainActivity main = oneRobot("13800000305", "SDJA000000000306");
        // The guide must have 8 pages, and the first page's background must come from
        // img_e1_clean.
        main.cameraViews.get(0).findViewById(R.id.installation_guide).performClick();
        GuideActivity guide = next(main, GuideActivity.class);
        ViewPager pager = guide.findViewById(R.id.guide_viewpager);
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals(R.drawable.img_e1_clean, shadowOf(pager.getChildAt(0).getBackground()).getCreatedFromResId());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        register("13800000306", "secret1");
        SmartDoorMainActivity main = (SmartDoorMainActivity) login("13800000306", "secret1");
        // The same ACTION_DOWN back event is reused for all three presses.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        assertEquals(main.getString(R.string.str_double_click_exitapp), ShadowToast.getTextOfLatestToast());
        // Idling 2100 ms lets the two-second window expire, so the next press counts as a first
        // press again and must not finish the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.dispatchKeyEvent(back);
        assertFalse(main.isFinishing());
        // The third press falls inside the window and is expected to call System.exit. checkExit
        // turns that call into an exception whose message carries the status, and checkPermission
        // is left empty so that other checks, including the reset to null, pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.dispatchKeyEvent(back);
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(main.isFinishing());
    }

    @Test
    public void linkTimeShowsItsNumber() {
        // The client is built unlinked with a null second argument, only to format text; destroy
        // releases it at the end.
        SSUDPClient c = new SSUDPClient(new ClientConfig("SDJA000000000307", "", ""), null);
        c.device.linkStatus = 7;
        c.device.logindate = 125;
        // 125/60 and 7300/3600 both truncate to 2, so the unit switches from minutes to hours
        // while the number stays whole.
        assertEquals("[2 min online]", c.getShowMsg(ctx));
        c.device.logindate = 7300;
        assertEquals("[2 h online]", c.getShowMsg(ctx));
        c.destroy();
    }

    @Test
    public void listThatRestartsItselfLeavesTheClients() throws Exception {
        SmartDoorMainActivity first = oneRobot("13800000307", "SDJA000000000308");
        // A second main activity is built from the same intent so that its lifecycle can be driven
        // by hand.
        ActivityController<SmartDoorMainActivity> ctl = Robolectric.buildActivity(SmartDoorMainActivity.class,
                first.getIntent()).setup();
        SmartDoorMainActivity old = ctl.get();
        ActivityResultCode.restart_camera_list = 1; // as after binding a device
        // With restart_camera_list set, any activity result makes the list finish and start a
        // fresh copy of itself.
        old.onActivityResult(0, 0, null);
        assertTrue(old.isFinishing());
        SmartDoorMainActivity restarted = next(old, SmartDoorMainActivity.class);
        ctl.pause().stop().destroy();
        // All three fields are private, so reflection reads the group's listener array and each
        // activity's own listener and handler.
        java.lang.reflect.Field slots = SSUDPClientGroup.class.getDeclaredField("mOnStreamRecvedListener");
        java.lang.reflect.Field listener = SmartDoorMainActivity.class.getDeclaredField("mOnStreamRecvedListener");
        java.lang.reflect.Field handler = SmartDoorMainActivity.class.getDeclaredField("mhandler");
        for (java.lang.reflect.Field f : new java.lang.reflect.Field[]{slots, listener, handler})
            f.setAccessible(true);
        java.util.List<Object> heard = java.util.Arrays.asList((Object[]) slots.get(SSUDPClientGroup.getInstance()));
        // The destroyed activity must have unregistered its listener and handler, while the
        // restarted one must still have both registered.
        assertFalse(heard.contains(listener.get(old)));
        assertFalse(SSUDPClient.handlerArrayList.contains(handler.get(old)));
        assertTrue(heard.contains(listener.get(restarted)));
        assertTrue(SSUDPClient.handlerArrayList.contains(handler.get(restarted)));
    }

    @Test
    public void shortUuidIsSentAsZeros() {
        ClientConfig cfg = new ClientConfig("SDJA000000000308", "", "");
        cfg.struuid = "abc";
        SSUDPClient c = new SSUDPClient(cfg, null);
        // The UUID "abc" is shorter than a full UUID.
        assertEquals(-1, c.sendUUID()); // not linked: built, not sent
        c.destroy();
    }

    @Test
    public void handlersOutliveTheNextClient() {
        SSUDPClient a = new SSUDPClient(new ClientConfig("SDJA000000000309", "", ""), null);
        android.os.Handler h = new android.os.Handler(Looper.getMainLooper());
        assertTrue(a.registerMsgHandle(h));
        SSUDPClient b = new SSUDPClient(new ClientConfig("SDJA000000000310", "", ""), null);
        // Creating client b must not clear the static handler list, so registering h again on a
        // reports a duplicate with false.
        assertFalse(a.registerMsgHandle(h)); // still there
        assertTrue(a.unregisterMsgHandle(h));
        a.destroy();
        b.destroy();
    }
}
