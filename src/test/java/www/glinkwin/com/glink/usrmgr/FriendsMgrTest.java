/*
 * Tests friend management reached from Settings. The screen is built from the Intent that Setting
 * starts and goes through a leave-and-return lifecycle. It then refuses an unknown account with a
 * dialog, adds a registered one and removes it again. addFriend works through the add popup, which
 * it finds as the most recent popup window.
 */
package www.glinkwin.com.glink.usrmgr;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.AppTest;
import www.glinkwin.com.glink.ui.Setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FriendsMgrTest extends AppTest {
    static void addFriend(FriendsMgr f, String account) {
        // Taps add, types the account into the popup that opens, then confirms.
        f.findViewById(R.id.device_add).performClick();
        View pop = shadowOf(f.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) pop.findViewById(R.id.edit_account)).setText(account);
        pop.findViewById(R.id.ok).performClick();
    }

    @Test
    public void addsRefusesAndRemovesFriends() throws Exception {
        register("13820000001", "secret1");
        register("13820000002", "secret2");
        Activity main = login("13820000001", "secret1");
        main.findViewById(R.id.image_setting).performClick();
        Setting setting = next(main, Setting.class);
        setting.findViewById(R.id.setting_friends).performClick();
        // Built from the Intent the settings screen started, so it receives whatever extras
        // Setting passes.
        ActivityController<FriendsMgr> c = Robolectric.buildActivity(FriendsMgr.class,
                shadowOf(setting).getNextStartedActivity()).setup();
        c.pause().stop().restart().start().resume(); // left and came back
        FriendsMgr f = c.get();
        ListView list = (ListView) f.findViewById(R.id.list);

        addFriend(f, "13829999999");
        // An unknown account is answered with an alert dialog, not with a new list entry.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("没有这个用户", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(android.R.id.message)).getText().toString());

        addFriend(f, "13820000002");
        // The registered second account shows up as the only friend.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("13820000002", list.getAdapter().getItem(0));

        // Selects the friend first, because remove acts on the selected row and asks for
        // confirmation.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        f.findViewById(R.id.device_remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        // Removal must also reach the signed-in account's stored friend count.
        assertEquals(0, UsrMgr.getInstance(ctx).m_account.getFriendsCount());
    }
}
