/*
 * Drives the alarm-message screen end to end against a simulated robot. Each test registers an
 * account, links a robot with its own CID and opens PushMessageList by Intent. It then waits until
 * the list has loaded and both thumbnails match the robot's card byte for byte. Rows are read
 * through the adapter's getView, so rows off the screen can be checked too. Clip tests compare the
 * AVI the phone saves with fromSecondOne of the robot's clip, and some reopen the screen to show
 * that read marks and deletions stay in DataBase.
 */
package www.glinkwin.com.glink.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import device.SdCard;
import www.doorway.com.clean.R;
import www.glinkwin.com.glink.AppTest;
import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The robot's alarm messages: list, thumbnails, clip download and playback, read, delete. */
public class PushMessageListTest extends AppTest {
    /**
     * Each alarm with a clip is dated one second into it. The card's records use file_date t and
     * date t + 1 for t = FIRST and t = FIRST - 3600, so T1 = FIRST - 3600 + 1. Each thumbnail is
     * named from t - 600, which is why photo lookups use T - 601.
     */
    static final long T0 = SdCard.FIRST + 1, T1 = SdCard.FIRST - 3599; // the two alarms with clips

    /** A new user with one linked robot, on the main screen. */
    void linked(String account, String cid) throws Exception {
        register(account, "secret1");
        bind(account, "secret1", cid, "Robo", "pw123456");
        login(account, "secret1");
        // Blocks until the client group holds a connection for this CID that reports itself
        // connected, so the alarm list can be fetched at once. The null check comes first because
        // the entry may not exist yet.
        waitFor(() -> SSUDPClientGroup.objectOfCID(cid) != null && SSUDPClientGroup.objectOfCID(cid).isConnected);
    }

    /** The alarm list by Intent, once the robot's list and every thumbnail are on the phone. */
    ActivityController<PushMessageList> open(String cid) {
        // The extra picks the robot by its position, and each test links just one robot, so the
        // position is 0.
        ActivityController<PushMessageList> c = Robolectric.buildActivity(PushMessageList.class,
                new Intent(ctx, PushMessageList.class).putExtra("device_position", 0)).setup();
        // Loading is done when the screen's islist flag is false and both thumbnails on the phone
        // equal the card's camphoto files. While a file is missing, same returns false, so the
        // condition stays unmet until the downloads finish.
        waitFor(() -> !ReflectionHelpers.<Boolean>getField(c.get(), "islist")
                && same(photo(cid, T0 - 601), card(cid, "camphoto/" + photo(cid, T0 - 601).getName()))
                && same(photo(cid, T1 - 601), card(cid, "camphoto/" + photo(cid, T1 - 601).getName())));
        return c;
    }

    static File card(String cid, String path) {
        // Maps a path under the robot's /mnt/sdmmc/usr onto the simulated card of that CID's
        // device.
        return SdCard.of(robot.device(cid)).file("/mnt/sdmmc/usr/" + path);
    }

    static File photo(String cid, long t) {
        // Thumbnails keep the robot's name: the time in eight upper-case hex digits, so 0x5F000000
        // gives 5F000000.jpg.
        return new File(FilePathManager.getCamPhotoPath(cid), String.format("%08X.jpg", t));
    }

    /** The AVI the list keeps for the alarm at time t. */
    static File avi(String cid, long t) {
        // The name joins a fixed prefix, a dash and the alarm's formatted time, so alarms a second
        // or more apart map to different files.
        return new File(FilePathManager.getCamVideoPath(cid), "\u62a5\u8b66-" + time(t) + ".avi");
    }

    static String time(long t) {
        // t is in seconds, so it is scaled to milliseconds before it is formatted in the default
        // time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(t * 1000);
    }

    /**
     * Any read failure, such as a file not yet written, counts as different instead of throwing,
     * which lets open poll with it.
     */
    static boolean same(File a, File b) {
        try {
            return Arrays.equals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
        } catch (Exception e) {
            return false;
        }
    }

    static ListView list(PushMessageList l) {
        return l.findViewById(R.id.msgListView);
    }

    /** Row i as the list's adapter builds it (the default screen shows only the first rows). */
    static View row(PushMessageList l, int i) {
        // A null convertView makes the adapter build a fresh row instead of reusing one.
        return list(l).getAdapter().getView(i, null, list(l));
    }

    static TextView text(PushMessageList l, int i) {
        return row(l, i).findViewById(R.id.textViewMsgText);
    }

    /** The clip as the robot sends it from second 1 on: the header, then chunks 25 to 49. */
    static byte[] fromSecondOne(File clip) throws Exception {
        byte[] b = Files.readAllBytes(clip.toPath());
        // Everything after the 512-byte header is treated as 50 equal chunks. For example, a
        // 5512-byte clip gives chunk = 100.
        int chunk = (b.length - 512) / 50;
        // Keeps the header plus room for 25 chunks (3012 bytes in the example). The first 25
        // chunks copied here are overwritten next.
        byte[] r = Arrays.copyOf(b, b.length - 25 * chunk);
        // Moves chunks 25 to 49 (bytes 3012 to 5511 in the example) right after the header. This
        // matches the robot skipping one second at 25 frames a second.
        System.arraycopy(b, 512 + 25 * chunk, r, 512, 25 * chunk);
        return r;
    }

    @Test
    public void messagesShownWithThumbnailsAndNoDuplicates() throws Exception {
        String cid = "ALARM00000000001";
        linked("13800000901", cid);
        PushMessageList l = open(cid).get();
        // The card holds three records: two alarms with clips and a low-battery one without.
        assertEquals(3, list(l).getCount()); // newest first
        // Each text is the alarm's text, two spaces and its date. The low-battery date comes from
        // its own record because it has no clip.
        String[] texts = {"Motion detected  " + time(T0), "Sound detected  " + time(T1), "Low battery  " + time(SdCard.FIRST - 9000)};
        for (int i = 0; i < 3; i++) {
            assertEquals(texts[i], text(l, i).getText().toString());
            assertEquals(0xffff0000, text(l, i).getCurrentTextColor()); // unread
            // Only the first two rows get a picture and a play button; the low-battery row gets
            // neither.
            assertEquals(i < 2, row(l, i).findViewById(R.id.frame_face).getBackground() instanceof BitmapDrawable);
            assertEquals(i < 2, row(l, i).findViewById(R.id.image_play).getVisibility() == View.VISIBLE);
        }
        // Back closes the screen. Reopening below must not store the records a second time.
        l.findViewById(R.id.textViewBack).performClick();
        assertTrue(l.isFinishing());

        // Loading again while the rows are already stored must leave three, both on screen and in
        // the database.
        PushMessageList again = open(cid).get();
        assertEquals(3, list(again).getCount());
        assertEquals(3, DataBase.getInstance().getPushMsgList(cid).size());
    }

    @Test
    public void clipFetchedFromTheRobotThenPlayedFromThePhone() throws Exception {
        String cid = "ALARM00000000002";
        linked("13800000902", cid);
        PushMessageList l = open(cid).get();
        // The robot's copy of the newest clip, named after its file_date FIRST.
        File clip = card(cid, String.format("camvideo/%08X_01.avi", SdCard.FIRST));
        // Tapping play on an alarm whose clip is not on the phone asks the robot to stream it.
        row(l, 0).findViewById(R.id.image_play).performClick();
        waitFor(() -> true);
        assertEquals(View.VISIBLE, row(l, 0).findViewById(R.id.progressBar).getVisibility()); // 25 frames take a second
        // The player is started only once the whole clip has arrived.
        waitFor(() -> shadowOf(l).peekNextStartedActivity() != null);
        // The saved AVI holds the clip's header and its second half, the part from the alarm's
        // second on.
        assertTrue(Arrays.equals(fromSecondOne(clip), Files.readAllBytes(avi(cid, T0).toPath())));
        assertEquals(avi(cid, T0).getPath(), shadowOf(l).peekNextStartedActivity().getStringExtra("fileName"));
        AviFilePlayer player = next(l, AviFilePlayer.class);
        assertEquals(25, ((SeekBar) player.findViewById(R.id.playerSeekBar)).getMax()); // frames
        // Playing marks the alarm as read, which turns its text grey.
        assertEquals(0xff888888, text(l, 0).getCurrentTextColor()); // read

        assertTrue(clip.delete()); // the robot's copy is no longer needed
        // A second tap must find the saved AVI and play it without the robot, whose copy is now
        // gone.
        row(l, 0).findViewById(R.id.image_play).performClick();
        waitFor(() -> true);
        // getNextStartedActivity, unlike peekNextStartedActivity, takes the Intent off the queue.
        assertEquals(avi(cid, T0).getPath(), shadowOf(l).getNextStartedActivity().getStringExtra("fileName"));
    }

    @Test
    public void readAndDeletedStayAfterReopening() throws Exception {
        String cid = "ALARM00000000003";
        linked("13800000903", cid);
        PushMessageList l = open(cid).get();
        // Puts T1's clip on the phone beforehand, in the exact form a download would leave, so the
        // tap plays it directly.
        Files.write(avi(cid, T1).toPath(), fromSecondOne(card(cid, String.format("camvideo/%08X_01.avi", SdCard.FIRST - 3600))));
        row(l, 1).findViewById(R.id.image_play).performClick(); // on the phone already: plays, read
        waitFor(() -> true);
        assertEquals(AviFilePlayer.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
        // Deletes the newest alarm, the motion one.
        row(l, 0).findViewById(R.id.textViewMsgTextDelete).performClick();
        waitFor(() -> true);
        assertEquals("\u5df2\u5220\u9664!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list(l).getCount());
        // The sound alarm moves up to row 0.
        assertEquals("Sound detected  " + time(T1), text(l, 0).getText().toString());
        l.finish();

        // After reopening, the deleted record stays gone, row 0 stays read and the low-battery row
        // is still unread.
        PushMessageList again = open(cid).get();
        assertEquals(2, list(again).getCount());
        assertEquals("Sound detected  " + time(T1), text(again, 0).getText().toString());
        assertEquals(0xff888888, text(again, 0).getCurrentTextColor());
        assertEquals(0xffff0000, text(again, 1).getCurrentTextColor());
    }

    @Test
    public void clipTheRobotLacksFailsWithAToast() throws Exception {
        String cid = "ALARM00000000004";
        linked("13800000904", cid);
        PushMessageList l = open(cid).get();
        // With no clip on the card, the robot ends playback at once without sending any frames.
        assertTrue(card(cid, String.format("camvideo/%08X_01.avi", SdCard.FIRST)).delete());
        row(l, 0).findViewById(R.id.image_play).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("\u4e0b\u8f7d\u5931\u8d25!,\u6587\u4ef6\u5df2\u8fc7\u671f", ShadowToast.getTextOfLatestToast());
        // A failed download leaves no file, starts no player and hides the progress bar again.
        assertFalse(avi(cid, T0).exists());
        assertNull(shadowOf(l).getNextStartedActivity());
        assertEquals(View.INVISIBLE, row(l, 0).findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void leavingMidDownloadDropsThePartialClipAndTheNextTryWorks() throws Exception {
        String cid = "ALARM00000000005";
        linked("13800000905", cid);
        ActivityController<PushMessageList> c = open(cid);
        PushMessageList l = c.get();
        row(l, 1).findViewById(R.id.image_play).performClick();
        // Waits until at least one frame has been written past the 512-byte header, so the
        // download is truly under way.
        waitFor(() -> avi(cid, T1).length() > 512); // frames arriving
        // Pausing the screen must abort the download, report it with a toast and delete the
        // partial AVI.
        c.pause();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(avi(cid, T1).exists());
        Thread.sleep(300); // frames already on their way arrive while paused
        c.resume();
        // After resuming, a new tap must download and play the whole second half, with no stray
        // frames from the first try in the file.
        row(l, 1).findViewById(R.id.image_play).performClick();
        waitFor(() -> shadowOf(l).peekNextStartedActivity() != null);
        assertTrue(Arrays.equals(fromSecondOne(card(cid, String.format("camvideo/%08X_01.avi", SdCard.FIRST - 3600))),
                Files.readAllBytes(avi(cid, T1).toPath())));
    }

    @Test
    public void listStillLoadsAfterManyVisits() throws Exception {
        String cid = "ALARM00000000006";
        linked("13800000906", cid);
        // Each open waits for the list to load, so the test fails by timeout if a later visit's
        // list never arrives. Every visit goes through pause, stop and destroy.
        for (int i = 0; i < 6; i++) // each visit's FTP listener used to keep one of the group's six slots
            open(cid).pause().stop().destroy();
    }

    @Test
    public void recycledRowShowsNoOtherCover() throws Exception {
        String cid = "ALARM00000000007";
        linked("13800000907", cid);
        PushMessageList l = open(cid).get();
        // Row 0, built fresh, carries the motion alarm's thumbnail.
        View r = row(l, 0);
        assertTrue(r.findViewById(R.id.frame_face).getBackground() instanceof BitmapDrawable);
        // Rebinding that same view for row 2 must clear its background, so no other alarm's
        // picture is left on it.
        list(l).getAdapter().getView(2, r, list(l)); // the low-battery message has no picture
        assertNull(r.findViewById(R.id.frame_face).getBackground());
    }
}
