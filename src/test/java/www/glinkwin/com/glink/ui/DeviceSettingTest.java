/*
 * Robolectric tests of the device settings screen. Each test registers accounts, binds robots and
 * logs in, then opens Device_Setting by tapping the settings button on the pager page that shows
 * the robot. The tests check the device details shown, sharing and unsharing a robot with a
 * friend, and removing a robot. Results are compared with the account files the account service
 * writes and with the phone's device database. The static helpers find the page on show and reach
 * the share list through its adapter.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.AppTest;
import www.glinkwin.com.glink.SDJ.SmartDoorMainActivity;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.usrmgr.CSCommOuterClass.Account;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DeviceSettingTest extends AppTest {
    /** The account as the account service holds it. */
    Account account(String name) throws Exception {
        // Each account is stored as a serialized Account protobuf named after it, with a .pb
        // suffix, in the accounts directory.
        return Account.parseFrom(Files.readAllBytes(new File(accounts, name + ".pb").toPath()));
    }

    /** Swipes to the robot's page and taps its settings button. */
    static Device_Setting openSettings(SmartDoorMainActivity main, String cid) {
        // The robot's client may not exist right after login, so its index is looked up only once
        // it does.
        waitFor(() -> SSUDPClientGroup.objectOfCID(cid) != null);
        ViewPager pager = (ViewPager) main.findViewById(R.id.vPager);
        // false jumps straight to the page without a smooth scroll.
        pager.setCurrentItem(SSUDPClientGroup.indexOf(SSUDPClientGroup.objectOfCID(cid)), false);
        waitFor(() -> true);
        shownPage(main).findViewById(R.id.imageButtonSet).performClick();
        Device_Setting set = next(main, Device_Setting.class);
        waitFor(() -> set.findViewById(R.id.device_name) != null);
        return set;
    }

    /** The page the pager shows. */
    static View shownPage(SmartDoorMainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.vPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i);
            // The shown page is the child whose left edge equals the pager's scroll offset; pages
            // to either side have a non-zero offset.
            if (v.getLeft() - pager.getScrollX() == 0)
                return v;
        }
        throw new AssertionError("no page shown");
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A friend's row of the share list, built by its adapter (on the default 470dp-high screen
     *  the list is left no height). */
    static View friendRow(Device_Setting set, int row) {
        ListView list = (ListView) set.findViewById(R.id.list);
        // A null convertView makes the adapter build a fresh row on each call.
        return list.getAdapter().getView(row, null, list);
    }

    static void tapFriend(Device_Setting set, int row) {
        ListView list = (ListView) set.findViewById(R.id.list);
        // The row index serves as both position and id.
        list.performItemClick(friendRow(set, row), row, row);
    }

    @Test
    public void showsTheDeviceInfo() throws Exception {
        register("13810000001", "secret1");
        bind("13810000001", "secret1", "SETINFO000000001", "Hall", "devpw123");
        SmartDoorMainActivity main = (SmartDoorMainActivity) login("13810000001", "secret1");
        // Waits until the device's reported version has reached its client, because the settings
        // screen shows it.
        waitFor(() -> SSUDPClientGroup.objectOfCID("SETINFO000000001") != null
                && "VER:42".equals(SSUDPClientGroup.objectOfCID("SETINFO000000001").device.version));
        Device_Setting set = openSettings(main, "SETINFO000000001");
        assertEquals("Hall", text(set, R.id.device_name));
        assertEquals("SETINFO000000001", text(set, R.id.device_cid));
        assertEquals("devpw123", text(set, R.id.device_pwd));
        assertEquals("VER:42", text(set, R.id.textViewVersion));
    }

    @Test
    public void sharedDeviceReachesTheFriendReadOnly() throws Exception {
        register("13810000002", "secret1");
        register("13810000003", "secret2");
        bind("13810000002", "secret1", "SETSHARE00000001", "Kitchen", "devpw123");
        UsrMgr um = UsrMgr.getInstance(ctx);
        um.Login();
        // addFriends returns 0 when the friend is added.
        assertEquals(0, um.addFriends("13810000003".getBytes()));
        um.Close();
        SmartDoorMainActivity main = (SmartDoorMainActivity) login("13810000002", "secret1");
        Device_Setting set = openSettings(main, "SETSHARE00000001");
        // Tapping row 0 shares the robot; after leaving by back, the friend's account must list it
        // with the owner as customer.
        tapFriend(set, 0);
        set.findViewById(R.id.tv_back).performClick();
        assertTrue(set.isFinishing());
        assertEquals("13810000002", account("13810000003").getSharedDev(0).getCustomer().toStringUtf8());

        // The friend logs in on another phone.
        for (SSUDPClient c : SSUDPClientGroup.clientArrayList)
            SSUDPClientGroup.deleteClient(c);
        // Clients, the account session and the local device database are cleared, so the friend's
        // login starts as on a fresh phone.
        UsrMgr.Exit();
        FilePathManager.deleteDeviceDataBase("SmartDoorBH");
        SmartDoorMainActivity friend = (SmartDoorMainActivity) login("13810000003", "secret2");
        Device_Setting shared = openSettings(friend, "SETSHARE00000001");
        assertEquals("Kitchen", text(shared, R.id.device_name));
        // The friend sees the name read-only, the cid row hidden and the owner's number in the
        // share note.
        assertFalse(shared.findViewById(R.id.device_name).isEnabled());
        assertEquals(View.GONE, shared.findViewById(R.id.viewcid).getVisibility());
        assertTrue(text(shared, R.id.sharedhd).contains("13810000002"));
    }

    @Test
    public void uncheckingAFriendUnsharesTheDevice() throws Exception {
        register("13810000004", "secret1");
        register("13810000005", "secret2");
        bind("13810000004", "secret1", "SETSHARE00000002", "Hall", "devpw123");
        UsrMgr um = UsrMgr.getInstance(ctx);
        um.Login();
        um.addFriends("13810000005".getBytes());
        // The share is made beforehand through UsrMgr, so the friend's row starts checked.
        um.sharedDevice("SETSHARE00000002".getBytes(), "13810000005".getBytes(), true);
        um.Close();
        Device_Setting set = openSettings((SmartDoorMainActivity) login("13810000004", "secret1"), "SETSHARE00000002");
        assertTrue(((CheckBox) friendRow(set, 0).findViewById(R.id.item_cb)).isChecked());
        tapFriend(set, 0);
        // After save, both the friend's shared list and the owner's shared-to list must be empty.
        set.findViewById(R.id.tv_save).performClick();
        assertEquals(0, account("13810000005").getSharedDevCount());
        assertEquals(0, account("13810000004").getShareDevToCount());
    }

    @Test
    public void removedDeviceLeavesTheMainScreen() throws Exception {
        register("13810000006", "secret1");
        String[] cids = {"SETREMOVE0000001", "SETREMOVE0000002", "SETREMOVE0000003"};
        // Three robots, so removing the middle one shifts the index of the robot after it.
        for (int i = 0; i < 3; i++)
            bind("13810000006", "secret1", cids[i], "Robot" + i, "devpw123");
        SmartDoorMainActivity main = (SmartDoorMainActivity) login("13810000006", "secret1");
        Device_Setting set = openSettings(main, cids[1]);
        set.findViewById(R.id.device_remove).performClick();
        // Confirms the removal in the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(set::isFinishing);
        // The main screen is handed the result by hand before its pager is checked.
        main.onActivityResult(0, Activity.RESULT_CANCELED, null);
        waitFor(() -> true);

        ViewPager pager = (ViewPager) main.findViewById(R.id.vPager);
        // The robot must be gone everywhere: from the pager, the client group, the account's own
        // devices and the device table.
        assertEquals(2, pager.getAdapter().getCount());
        assertNull(SSUDPClientGroup.objectOfCID(cids[1]));
        assertEquals(2, account("13810000006").getOwnDevCount());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(FilePathManager.getDataBaseName("SmartDoorBH"), null, 0);
        assertEquals(0, db.rawQuery("SELECT cid FROM device WHERE cid = ?", new String[]{cids[1]}).getCount());
        db.close();
        // The buttons act on the robot the pager shows.
        String shown = SSUDPClientGroup.objectOfIndex(pager.getCurrentItem()).device.name;
        shownPage(main).findViewById(R.id.imageButtonSet).performClick();
        Device_Setting after = next(main, Device_Setting.class);
        waitFor(() -> after.findViewById(R.id.device_name) != null);
        assertEquals(shown, text(after, R.id.device_name));
    }
}
