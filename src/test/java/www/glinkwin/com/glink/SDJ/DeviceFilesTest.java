/*
 * Checks the app's file features against the SD card of each Robot device: listing, downloading,
 * playing and deleting the robot's recordings and photos, the local copies, the cloud disk's
 * remote and local lists, the FTP client used directly, and the AVI and VideoView players.
 * mainScreen registers an account, binds the given CIDs and waits until all are connected, so
 * later steps can reach the robot's files through card. tap, row and same let tests act on the
 * custom MDView list and on ListView rows, and compare downloaded files byte for byte with the
 * card. Most waits poll through AppTest.waitFor, which idles the main looper between checks.
 */
package www.glinkwin.com.glink.SDJ;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import device.Robot;
import device.SdCard;
import www.doorway.com.clean.R;
import www.glinkwin.com.glink.AppTest;
import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;
import www.glinkwin.com.glink.ui.Cloud_disk;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.RemoteFileListMgr;
import www.glinkwin.com.glink.ui.VideoViewIntent;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The robot's SD card, local files, cloud disk and playback. */
public class DeviceFilesTest extends AppTest {
    /**
     * The first clip is named from SdCard.FIRST in eight upper-case hex digits plus _01.avi, and
     * its thumbnail keeps the same eight digits with .jpg; for instance a value of 0x1A2B3C4D
     * would give 1A2B3C4D_01.avi and 1A2B3C4D.jpg.
     */
    static final String CLIP = String.format("%08X_01.avi", SdCard.FIRST), THUMB = CLIP.substring(0, 8) + ".jpg";

    /** A new user whose robots are bound, on the main screen once they are linked. */
    Activity mainScreen(String account, String... cids) throws Exception {
        register(account, "secret1");
        for (String cid : cids)
            bind(account, "secret1", cid, "Robo", "pw123456");
        Activity main = login(account, "secret1");
        // Counts clients with isConnected set, so the main screen is returned once every given
        // robot is connected; with no CIDs it returns at once.
        waitFor(() -> SSUDPClientGroup.clientArrayList.stream().filter(c -> c.isConnected).count() == cids.length);
        return main;
    }

    /** The robot's recording list (label 1) or photo list (label 3), every thumbnail handled. */
    DrivingFileActivityEx robotFiles(Activity main, int row) {
        // The camera_file button opens the file manager, whose row then opens the robot's list.
        main.findViewById(R.id.camera_file).performClick();
        FileManagerActivity fm = next(main, FileManagerActivity.class);
        fm.findViewById(row).performClick();
        DrivingFileActivityEx df = next(fm, DrivingFileActivityEx.class);
        // mdviewDownloadOk is a private flag of the list screen; the test waits for it to turn
        // true before touching cells.
        waitFor(() -> ReflectionHelpers.<Boolean>getField(df, "mdviewDownloadOk"));
        return df;
    }

    static File card(String cid, String path) {
        // Maps a path on the robot, such as /mnt/sdmmc/usr/camvideo/..., to the file behind it on
        // that device's card.
        return SdCard.of(robot.device(cid)).file(path);
    }

    /** Draws a frame of the list (it places its cells while drawing), then taps the middle of r. */
    static void tap(MDView md, int cell, boolean box) {
        // Drawing into an offscreen bitmap of the list's size gives each cell its rectangles; box
        // picks the tick box, otherwise the cell's picture, and a DOWN and an UP 50 ms apart at
        // one point make a short tap.
        md.draw(new Canvas(Bitmap.createBitmap(md.getWidth(), md.getHeight(), Bitmap.Config.ARGB_8888)));
        Rect r = box ? md.getCell(cell).selectRect : md.getCell(cell).showRect;
        long t = SystemClock.uptimeMillis();
        md.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        md.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
    }

    static boolean same(File a, File b) {
        try {
            // A file that is missing or unreadable counts as different, so waits on same keep
            // polling until the file is complete.
            return Arrays.equals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
        } catch (Exception e) {
            return false;
        }
    }

    /** The laid-out row of the list that shows file name, or null. */
    static View row(ListView lv, String name) {
        // Advancing the looper 50 ms first lets the list lay out pending changes; only laid-out
        // children are searched, child i standing for adapter position first visible plus i, whose
        // item map holds the name under "filename".
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        for (int i = 0; i < lv.getChildCount(); i++)
            if (name.equals(((Map<?, ?>) lv.getItemAtPosition(lv.getFirstVisiblePosition() + i)).get("filename")))
                return lv.getChildAt(i);
        return null;
    }

    @Test
    public void robotRecordingsListedDownloadedPlayedDeleted() throws Exception {
        String cid = "FILE000000000001";
        Activity main = mainScreen("13800000801", cid);
        String dir = FilePathManager.getCamVideoPath(cid);
        DrivingFileActivityEx df = robotFiles(main, R.id.file_manage_layout1);
        MDView md = df.findViewById(R.id.activity_driving_listviewex);
        String[] names = new String[3];
        assertEquals(3, md.getCellSize()); // newest first, each with the robot's thumbnail
        for (int i = 0; i < 3; i++) {
            // Each older clip is named 3600 s before the one above it: with FIRST at 0x1A2B3C4D,
            // names[1] would be 1A2B2E3D_01.avi, 0xE10 being 3600.
            names[i] = String.format("%08X_01.avi", SdCard.FIRST - i * 3600);
            assertEquals(names[i], md.getCell(i).fileName);
            // Each cell's thumbnail is a byte copy of the matching .jpg on the card.
            assertTrue(same(new File(md.getCell(i).imagePathName), card(cid, "/mnt/sdmmc/usr/camvideo/" + names[i].substring(0, 8) + ".jpg")));
        }

        // edit, tick the newest, download: the cell shows its progress up to 100
        df.findViewById(R.id.activity_driving_bt).performClick();
        // The edit button shows the bottom bar with download and delete.
        assertTrue(df.findViewById(R.id.activity_driving_buttom_layout).isShown());
        tap(md, 0, true);
        df.findViewById(R.id.activity_driving_download).performClick();
        // Tasks are run one at a time rather than with idle so that each progress value the
        // download posts is seen in the cell; the loop ends when the local file matches the card
        // and delete is enabled again, and fails after 10 s.
        ShadowLooper looper = shadowOf(getMainLooper());
        int seen = -1;
        File local = new File(dir, names[0]), remote = card(cid, "/mnt/sdmmc/usr/camvideo/" + names[0]);
        for (long end = System.currentTimeMillis() + 10000; !same(local, remote) || !df.findViewById(R.id.activity_driving_delete).isEnabled(); ) {
            assertTrue(System.currentTimeMillis() < end);
            if (looper.isIdle())
                Thread.sleep(5);
            else
                looper.runOneTask();
            seen = Math.max(seen, md.getCell(0).progress);
        }
        // The highest progress seen must be exactly 100.
        assertEquals(100, seen);
        // The clip's thumbnail is stored locally beside it.
        assertTrue(new File(dir, THUMB).exists());

        // out of edit mode a tap plays the second one while it downloads to tempavi
        df.findViewById(R.id.activity_driving_bt).performClick();
        tap(md, 1, false);
        // Tapping outside edit mode starts the player on dir/tempavi while the clip downloads, and
        // the full clip still ends up under its own name.
        waitFor(() -> shadowOf(df).peekNextStartedActivity() != null);
        Intent play = shadowOf(df).getNextStartedActivity();
        assertEquals(AviFilePlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(dir + "/tempavi", play.getStringExtra("fileName"));
        waitFor(() -> same(new File(dir, names[1]), card(cid, "/mnt/sdmmc/usr/camvideo/" + names[1])));

        // edit, tick the oldest, delete: gone from the list and the robot
        df.findViewById(R.id.activity_driving_bt).performClick();
        tap(md, 2, true);
        df.findViewById(R.id.activity_driving_delete).performClick();
        // The cell leaves the list at once; the clip and its thumbnail leave the card later, hence
        // the wait.
        assertEquals(2, md.getCellSize());
        waitFor(() -> !card(cid, "/mnt/sdmmc/usr/camvideo/" + names[2]).exists()
                && !card(cid, "/mnt/sdmmc/usr/camvideo/" + names[2].substring(0, 8) + ".jpg").exists());
        df.findViewById(R.id.activity_driving_return).performClick();
        assertTrue(df.isFinishing());

        // the photos: listed with themselves as thumbnails, one deleted
        DrivingFileActivityEx photos = robotFiles(main, R.id.file_manage_layout3);
        MDView pm = photos.findViewById(R.id.activity_driving_listviewex);
        // The newest photo is named 600 s before FIRST; the list has two photos and shows each as
        // its own thumbnail.
        File photo = card(cid, String.format("/mnt/sdmmc/usr/camphoto/%08X.jpg", SdCard.FIRST - 600));
        assertEquals(2, pm.getCellSize());
        assertEquals(photo.getName(), pm.getCell(0).fileName);
        assertTrue(same(new File(pm.getCell(0).imagePathName), photo));
        photos.findViewById(R.id.activity_driving_bt).performClick();
        tap(pm, 0, true);
        photos.findViewById(R.id.activity_driving_delete).performClick();
        waitFor(() -> !photo.exists());
    }

    @Test
    public void localRecordingsPlayedAndDeleted() throws Exception {
        String cid = "FILE000000000002";
        Activity main = mainScreen("13800000802", cid);
        File dir = new File(FilePathManager.getCamVideoPath(cid)), photo = new File(FilePathManager.getCamPhotoPath(cid), THUMB);
        // All three files are copied from the robot's camvideo folder by name, so the local photo
        // is the clip's thumbnail placed under the photo path.
        for (File f : new File[]{new File(dir, CLIP), new File(dir, THUMB), photo})
            Files.copy(card(cid, "/mnt/sdmmc/usr/camvideo/" + f.getName()).toPath(), f.toPath());
        main.findViewById(R.id.camera_file).performClick();
        FileManagerActivity fm = next(main, FileManagerActivity.class);
        // The second radio switches the file manager to local files before the recordings row is
        // opened.
        fm.findViewById(R.id.file_manage_rd2).performClick();
        fm.findViewById(R.id.file_manage_layout1).performClick();
        IocalFileActivityEx lf = next(fm, IocalFileActivityEx.class);
        MDView md = lf.findViewById(R.id.activity_local_listviewex);
        assertEquals(1, md.getCellSize());
        // The local cell uses the local thumbnail, and a tap plays the local clip directly.
        assertEquals(new File(dir, THUMB).getPath(), md.getCell(0).imagePathName);
        tap(md, 0, false);
        Intent play = shadowOf(lf).getNextStartedActivity();
        assertEquals(AviFilePlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(dir, CLIP).getPath(), play.getStringExtra("fileName"));

        lf.findViewById(R.id.activity_local_bt).performClick();
        assertTrue(lf.findViewById(R.id.activity_local_delete).isShown());
        tap(md, 0, true);
        lf.findViewById(R.id.activity_local_delete).performClick();
        assertEquals(0, md.getCellSize());
        // Deleting the local cell removes the clip and its thumbnail from disk.
        assertFalse(new File(dir, CLIP).exists() || new File(dir, THUMB).exists());

        // The same file manager then opens the local photo list, which shows the copied photo.
        fm.findViewById(R.id.file_manage_layout3).performClick();
        MDView pm = next(fm, IocalFileActivityEx.class).findViewById(R.id.activity_local_listviewex);
        assertEquals(photo.getPath(), pm.getCell(0).imagePathName);
    }

    @Test
    public void cloudDiskBrowsesDownloadsDeletesAndListsLocal() throws Exception {
        // old is the thumbnail of the third clip, 7200 s, two steps of 3600 s, before FIRST.
        String cid = "FILE000000000003", old = String.format("%08X.jpg", SdCard.FIRST - 7200);
        mainScreen("13800000803", cid);
        Cloud_disk cd = Robolectric.buildActivity(Cloud_disk.class, new Intent(ctx, Cloud_disk.class)
                .putExtra("device_position", 0).putExtra("camera_name", "Robo")).setup().get();
        View remote = null, local = null;
        // The fragment that is a RemoteFileListMgr lists the robot; the other one lists local
        // files.
        for (Fragment f : cd.getSupportFragmentManager().getFragments())
            if (f instanceof RemoteFileListMgr)
                remote = f.getView();
            else
                local = f.getView();
        ListView lv = remote.findViewById(R.id.filelist);
        waitFor(() -> lv.getCount() == 6); // "..", camphoto, camvideo, document, photo, video
        row(lv, "camvideo").performClick();
        waitFor(() -> lv.getCount() == 7); // "..", 3 clips, 3 thumbnails

        row(lv, CLIP).findViewById(R.id.id_checkBox).performClick();
        remote.findViewById(R.id.img_download).performClick();
        // Downloads go under the user path, in a folder of the same name as on the robot.
        File got = new File(FilePathManager.getUsrPath(cid) + "/camvideo/" + CLIP);
        // done as the list knows it: the row unticked, so the FTP is free to list again
        waitFor(() -> same(got, card(cid, "/mnt/sdmmc/usr/camvideo/" + CLIP))
                && !((CheckBox) row(lv, CLIP).findViewById(R.id.id_checkBox)).isChecked());

        // Deleting old removes one of the seven rows, leaving six, and its row leaves the list.
        row(lv, old).findViewById(R.id.id_checkBox).performClick();
        remote.findViewById(R.id.img_delete).performClick();
        waitFor(() -> !card(cid, "/mnt/sdmmc/usr/camvideo/" + old).exists() && lv.getCount() == 6 && row(lv, old) == null);
        // ".." leads back to the root folders.
        row(lv, "..").performClick();
        waitFor(() -> row(lv, "camphoto") != null);

        cd.findViewById(R.id.radio_local).performClick();
        ListView ll = local.findViewById(R.id.filelist);
        // The local list is opened in its camvideo folder, which holds only the clip downloaded
        // above.
        row(ll, "camvideo").performClick();
        assertEquals(2, ll.getCount()); // "..", the clip
        row(ll, CLIP).performClick();
        Intent play = shadowOf(cd).getNextStartedActivity();
        assertEquals(AviFilePlayer.class.getName(), play.getComponent().getClassName());
        // Tapping a local clip plays the downloaded file itself.
        assertEquals(got.getPath(), play.getStringExtra("fileName"));
    }

    @Test
    public void localAviPlaysPausesSeeks() throws Exception {
        // A fresh card in a temp folder supplies the clip file, so no robot or account is needed.
        File clip = new SdCard(Files.createTempDirectory("sd").toFile()).file("/mnt/sdmmc/usr/camvideo/" + CLIP);
        AviFilePlayer p = Robolectric.buildActivity(AviFilePlayer.class,
                new Intent(ctx, AviFilePlayer.class).putExtra("fileName", clip.getPath())).setup().get();
        TextView now = p.findViewById(R.id.currentPlayerSeconds);
        SeekBar bar = p.findViewById(R.id.playerSeekBar);
        // The player shows the clip's length as two seconds and uses its frame count, 50, as the
        // bar's maximum.
        assertEquals("  00:02  ", ((TextView) p.findViewById(R.id.totalPlayerSeconds)).getText().toString());
        assertEquals(50, bar.getMax()); // frames
        waitFor(() -> bar.getProgress() >= 5); // playing: the bar follows the frames

        // After pausing, 200 ms and an idle must leave the bar where it was; at staying below 40
        // makes the seek below go forward.
        p.findViewById(R.id.imageButtonPlayPause).performClick();
        shadowOf(getMainLooper()).idle();
        int at = bar.getProgress();
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertEquals(at, bar.getProgress()); // paused
        assertTrue(at < 40);

        // The drag is replayed through the bar's listener: start tracking, set 40, stop tracking.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(40);
        drag.onStopTrackingTouch(bar);
        waitFor(() -> bar.getProgress() != 40);
        assertTrue(bar.getProgress() > 40); // plays on from frame 40
        waitFor(() -> bar.getProgress() == 50);
        // At the last frame the elapsed time reads the same as the total.
        assertEquals("  00:02  ", now.getText().toString());
    }

    @Test
    public void localVideoPlaysInVideoView() {
        VideoViewIntent v = Robolectric.buildActivity(VideoViewIntent.class,
                new Intent(ctx, VideoViewIntent.class).putExtra("fileName", "/sdcard/clip.mp4")).setup().get();
        VideoView vid = v.findViewById(R.id.video);
        // The player is driven through ShadowVideoView: the test sets the duration and calls the
        // prepared listener itself, and the screen sizes the bar from that.
        ShadowVideoView sv = shadowOf(vid);
        SeekBar bar = v.findViewById(R.id.seekbar);
        assertEquals("/sdcard/clip.mp4", sv.getVideoPath());
        assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
        sv.setDuration(90000);
        sv.getOnPreparedListener().onPrepared(null);
        assertEquals(90000, bar.getMax());
        // on_off pauses, and a drag reported as coming from the user starts playback again.
        v.findViewById(R.id.on_off).performClick();
        assertEquals(ShadowVideoView.PAUSE, sv.getCurrentVideoState());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true); // dragged
        assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
        v.findViewById(R.id.ffright).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(30050, bar.getProgress());
        // toHead moves the video back to position 0.
        v.findViewById(R.id.toHead).performClick();
        assertEquals(0, vid.getCurrentPosition());
    }

    @Test
    public void failedDownloadLeavesTheNextOneWorking() throws Exception {
        String cid = "FILE000000000004";
        Activity main = mainScreen("13800000804", cid);
        File clip = card(cid, "/mnt/sdmmc/usr/camvideo/" + CLIP);
        byte[] data = Files.readAllBytes(clip.toPath());
        DrivingFileActivityEx df = robotFiles(main, R.id.file_manage_layout1);
        MDView md = df.findViewById(R.id.activity_driving_listviewex);
        // The clip leaves the card after it was listed, so the first download fails.
        assertTrue(clip.delete()); // gone from the robot meanwhile

        df.findViewById(R.id.activity_driving_bt).performClick();
        tap(md, 0, true);
        df.findViewById(R.id.activity_driving_download).performClick();
        // Delete becoming enabled again is taken as the end of the failed download, as in the
        // first test; the clip is then restored and the second download must complete.
        waitFor(df.findViewById(R.id.activity_driving_delete)::isEnabled);
        Files.write(clip.toPath(), data);
        tap(md, 0, true);
        df.findViewById(R.id.activity_driving_download).performClick();
        waitFor(() -> same(new File(FilePathManager.getCamVideoPath(cid), CLIP), clip));
    }

    @Test
    public void ftpListsAndCountsOnlyItsOwnRobot() throws Exception {
        String a = "FILE000000000005", b = "FILE000000000006", dir = "/mnt/sdmmc/usr/camphoto";
        // Both robots are bound so that answers from b can arrive while a's listing runs.
        mainScreen("13800000805", a, b);
        // The FTP client is built on a's client and used without any screen.
        SSUDPFtp ftp = new SSUDPFtp(SSUDPClientGroup.objectOfCID(a));
        List<String> got = new CopyOnWriteArrayList<>();
        ftp.lsdir(dir, new SSUDPFtp.getFileNameListener() {
            public void getFileName(int st, SSUDPFtp.FileAttrib fa) {
                // A null attribute ends a listing. The first end starts a second listing from
                // inside the callback and records its return value; by the second end the list
                // holds seven entries, so it records just "end". The expected list is thus "..",
                // two photos, "end 0", then the same three names again.
                if (fa == null) // the next listing can start at the end of one
                    got.add(got.size() > 4 ? "end" : "end " + ftp.lsdir(dir, this));
                else if (got.add(fa.name) && got.size() == 1) {
                    // After the very first name, b is asked for its info and the callback sleeps
                    // 300 ms, so b's answer arrives in the middle of a's listing; the assertions
                    // show none of it lands in a's list.
                    SDJCtrl.SDJReadInfo(SSUDPClientGroup.objectOfCID(b)); // the other robot answers meanwhile
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        waitFor(() -> got.contains("end"));
        List<String> one = Arrays.asList("..", String.format("%08X.jpg", SdCard.FIRST - 4200), String.format("%08X.jpg", SdCard.FIRST - 600));
        assertEquals(one, got.subList(0, 3));
        assertEquals("end 0", got.get(3));
        assertEquals(one, got.subList(4, 7));

        // progress counts the data bytes: a 2050-byte file comes in 1024, 1024 and 2 bytes
        Files.write(card(a, "/mnt/sdmmc/usr/document/a.bin").toPath(), new byte[2050]);
        List<String> progress = new CopyOnWriteArrayList<>();
        assertEquals(0, ftp.downLoadFile(new File(ctx.getCacheDir(), "a.bin").getPath(), "/mnt/sdmmc/usr/document/a.bin", 0,
                (state, pct) -> progress.add(state + ":" + pct)));
        waitFor(() -> progress.contains("1:100"));
        // For 2050 bytes the percentages truncate: 1024 * 100 / 2050 gives 49, 2048 * 100 / 2050
        // gives 99, then 100; state 1 at 100 follows once the file is complete.
        assertEquals(Arrays.asList("0:49", "0:99", "0:100", "1:100"), progress);
        // destroy ends this client, which was built outside any screen.
        ftp.destroy();
    }

    @Test
    public void aviWithOddSizedChunksPlaysToItsEnd() throws Exception {
        // 4 pictures of 2x2 in 11-byte chunks and a 3-byte sound chunk, each with its pad byte
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(512 + 4 * 20 + 12).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.position(512);
        // k == 2 puts the sound chunk between the second and third pictures.
        for (int k = 0; k < 5; k++)
            if (k == 2)
                b.put("01wb".getBytes()).putInt(3).put(new byte[4]);
            else
                b.put("00dc".getBytes()).putInt(11).putShort((short) 2).putShort((short) 2).put(new byte[8]);
        File avi = File.createTempFile("odd", ".avi");
        Files.write(avi.toPath(), b.array());
        org.robolectric.android.controller.ActivityController<AviFilePlayer> c = Robolectric.buildActivity(AviFilePlayer.class,
                new Intent(ctx, AviFilePlayer.class).putExtra("fileName", avi.getPath())).setup();
        SeekBar bar = c.get().findViewById(R.id.playerSeekBar);
        // Only picture chunks count as frames, so the bar's maximum is 4 and playing reaches 4
        // before the view stops.
        assertEquals(4, bar.getMax());
        waitFor(() -> bar.getProgress() == 4);
        www.glinkwin.com.glink.AviFileVideo.SYWAviFileVideoView v = ReflectionHelpers.getField(c.get(), "mView");
        waitFor(() -> !v.isPlaying()); // at the end
        c.pause().stop().destroy();
    }

    @Test
    public void aviPlaysOnWhenTheUserComesBackAndStopsWhenClosed() throws Exception {
        File clip = new SdCard(Files.createTempDirectory("sd").toFile()).file("/mnt/sdmmc/usr/camvideo/" + CLIP);
        // Threads alive before the player starts are remembered so that only its own threads are
        // checked at the end.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        org.robolectric.android.controller.ActivityController<AviFilePlayer> c = Robolectric.buildActivity(AviFilePlayer.class,
                new Intent(ctx, AviFilePlayer.class).putExtra("fileName", clip.getPath())).setup();
        SeekBar bar = c.get().findViewById(R.id.playerSeekBar);
        // The wake lock is read from a private field; it is held while playing, released on pause
        // and taken again on resume.
        android.os.PowerManager.WakeLock lock = ReflectionHelpers.getField(c.get(), "wakeLock");
        waitFor(() -> bar.getProgress() >= 5);
        c.pause(); // another app in front
        shadowOf(getMainLooper()).idle();
        assertFalse(lock.isHeld());
        int at = bar.getProgress();
        c.resume();
        assertTrue(lock.isHeld());
        // Playback goes on after resume, more than five frames past where it paused.
        waitFor(() -> bar.getProgress() > at + 5);
        c.pause().stop().destroy();
        // After destroy no new thread may still run code of AviFilePlayer or its inner classes,
        // whose names start with its name.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t))
                .noneMatch(t -> Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getClassName().startsWith(AviFilePlayer.class.getName()))));
    }

    @Test
    public void ftpDeletesANameInChineseAndCancelsAnUpload() throws Exception {
        String cid = "FILE000000000007";
        mainScreen("13800000807", cid);
        SSUDPFtp ftp = new SSUDPFtp(SSUDPClientGroup.objectOfCID(cid));
        // A name in Chinese characters on the robot's card; deleting it by path returns 0 and the
        // file goes.
        File named = card(cid, "/mnt/sdmmc/usr/document/\u6e05\u626b.bin");
        Files.write(named.toPath(), new byte[16]);
        assertEquals(0, ftp.deleteFile("/mnt/sdmmc/usr/document/\u6e05\u626b.bin"));
        waitFor(() -> !named.exists());

        File big = new File(ctx.getCacheDir(), "big.bin");
        // 4 << 20 is 4,194,304 bytes, large enough that the upload is still running when it is
        // cancelled.
        Files.write(big.toPath(), new byte[4 << 20]);
        List<Integer> sent = new CopyOnWriteArrayList<>();
        assertEquals(0, ftp.uploadFile(big.getPath(), "/mnt/sdmmc/usr/document/big.bin", 0, (state, pct) -> sent.add(pct)));
        waitFor(() -> !sent.isEmpty()); // the upload is under way
        // After cancelUpload the client reports not busy at once, and its private fin field is
        // cleared later.
        ftp.cancelUpload();
        assertFalse(ftp.isBusy());
        waitFor(() -> ReflectionHelpers.getField(ftp, "fin") == null);
        ftp.destroy();
    }

    /** The cloud disk of the first robot, on its remote list's root. */
    Fragment cloudDisk(Cloud_disk[] cd) {
        // The activity goes back through the one-element array because the method returns the
        // fragment; the wait is for the six root rows of the remote list.
        cd[0] = Robolectric.buildActivity(Cloud_disk.class, new Intent(ctx, Cloud_disk.class)
                .putExtra("device_position", 0).putExtra("camera_name", "Robo")).setup().get();
        for (Fragment f : cd[0].getSupportFragmentManager().getFragments())
            if (f instanceof RemoteFileListMgr) {
                ListView lv = f.getView().findViewById(R.id.filelist);
                waitFor(() -> lv.getCount() == 6);
                return f;
            }
        // null when no remote fragment is found.
        return null;
    }

    @Test
    public void cloudDiskDownloadGoesOnWhenTheListGoesUp() throws Exception {
        String cid = "FILE000000000007";
        mainScreen("13800000807", cid);
        // 2 << 20 is 2,097,152 bytes, so the download is still running when the list moves up.
        byte[] big = new byte[2 << 20];
        Files.write(card(cid, "/mnt/sdmmc/usr/document/big.bin").toPath(), big);
        View remote = cloudDisk(new Cloud_disk[1]).getView();
        ListView lv = remote.findViewById(R.id.filelist);
        row(lv, "document").performClick();
        waitFor(() -> row(lv, "big.bin") != null);
        row(lv, "big.bin").findViewById(R.id.id_checkBox).performClick();
        // The ".." row is taken before the download click because row idles the looper, so no
        // looper time passes between the two clicks.
        View up = row(lv, "..");
        remote.findViewById(R.id.img_download).performClick();
        up.performClick(); // while the file comes
        File got = new File(FilePathManager.getUsrPath(cid) + "/document/big.bin");
        // The download must finish in full although its folder is no longer shown.
        waitFor(() -> got.length() == big.length);
    }

    @Test
    public void cloudDiskListMadeAgainInAFolderGoesUp() throws Exception {
        mainScreen("13800000808", "FILE000000000008");
        Cloud_disk[] cd = new Cloud_disk[1];
        Fragment f = cloudDisk(cd);
        row(f.getView().findViewById(R.id.filelist), "camvideo").performClick();
        waitFor(() -> ((ListView) f.getView().findViewById(R.id.filelist)).getCount() == 7);
        // Detaching and attaching recreates the fragment's view; the new list must still show
        // camvideo and its ".." must still lead up to the root.
        cd[0].getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        cd[0].getSupportFragmentManager().beginTransaction().attach(f).commitNow();
        // The list view is looked up again since the old one went with the detached view.
        ListView lv = f.getView().findViewById(R.id.filelist);
        waitFor(() -> lv.getCount() == 7); // the same folder
        row(lv, "..").performClick();
        waitFor(() -> row(lv, "camphoto") != null);
    }

    @Test
    public void closedVideoViewStopsFollowingThePlayer() {
        org.robolectric.android.controller.ActivityController<VideoViewIntent> c = Robolectric.buildActivity(VideoViewIntent.class,
                new Intent(ctx, VideoViewIntent.class).putExtra("fileName", "/sdcard/clip.mp4")).setup();
        VideoView vid = c.get().findViewById(R.id.video);
        SeekBar bar = c.get().findViewById(R.id.seekbar);
        shadowOf(vid).setDuration(90000);
        shadowOf(vid).getOnPreparedListener().onPrepared(null);
        // After destroy, a seek to 30000 and 2 s of looper time must leave the bar at 0, so the
        // closed screen no longer follows the player.
        c.pause().stop().destroy();
        vid.seekTo(30000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, bar.getProgress());
    }
}
