/*
 * Robolectric tests that drive the live-video screens against a simulated robot. Each test logs in
 * or adds a device, then opens RealViewSDJ, RealView, RealView3D, RealView3DJetway, AviFilePlayer
 * or Voice_call. It then checks what reaches the robot (video, voice, motor and drive commands)
 * and what the phone produces (decoded pictures, JPEG snapshots, AVI recordings, played sound,
 * wake locks). Before each test a fake microphone and an AudioTrack listener are installed. Every
 * screen opened through open registers a teardown, and these run newest first after the test. The
 * robot in d is set by the helper that opened the screen and is polled with waitFor.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import device.Robot;
import libssudp.SSUDP3DGLES;
import www.doorway.com.clean.R;
import www.glinkwin.com.glink.AppTest;
import www.glinkwin.com.glink.AudioPlay.AudioPlay;
import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.SDJ.RealViewSDJ;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.Voice_call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live video, listen, talk, snapshot, record; RealView, RealView3D(Jetway), Voice_call by Intent. */
public class LiveVideoTest extends AppTest {
    /**
     * Teardown actions kept newest first, so close shuts the screen opened last before the ones
     * under it.
     */
    private final List<Runnable> closers = new ArrayList<>();
    /**
     * Running total of the data lengths written to any AudioTrack; the voice-call test resets it
     * each round.
     */
    private final AtomicInteger played = new AtomicInteger();
    /**
     * The current test's simulated robot, set when its screen is opened; tests poll its fields.
     */
    private Robot.Device d;

    /** A microphone that gives a tone in real time (a read blocks until then). */
    @Before
    public void phone() {
        // Every AudioRecord gets this source, so the app's microphone code reads a steady sine
        // tone of amplitude 5000.
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] b, int off, int n, boolean blocking) {
                try {
                    // Sleeping n/8 ms paces reads at 8 samples per millisecond, so 800 samples
                    // take 100 ms, as an 8000-samples-per-second microphone would.
                    Thread.sleep(n / 8);
                } catch (InterruptedException e) {
                    // An interrupt ends the read with zero samples instead of letting the
                    // exception escape.
                    return 0;
                }
                // The phase restarts with each read, so every buffer holds the same wave.
                for (int i = 0; i < n; i++)
                    b[off + i] = (short) (5000 * Math.sin(i / 3.0));
                return n;
            }
        });
        // Adds each written buffer's length to played, so tests can see that sound came out of the
        // phone.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
    }

    @After
    public void close() {
        // A test that already ran its teardowns clears the list, so nothing runs twice here.
        for (Runnable r : closers)
            r.run();
    }

    /** Opens the screen; after the test it closes as a person leaves it: the surface goes, then the activity. */
    private <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent, int videoId) {
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        // Inserted at the front so a screen opened later, such as the AVI player over the live
        // view, closes first.
        closers.add(0, () -> {
            c.pause().stop();
            // A videoId of 0 means there is no video surface to tear down, as for the AVI player
            // and the voice call.
            if (videoId != 0) {
                SurfaceView v = (SurfaceView) ((ViewGroup) c.get().findViewById(videoId)).getChildAt(0);
                ShadowSurfaceView.FakeSurfaceHolder h = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
                // Callbacks are called from a copy of the list, so a callback that removes itself
                // during surfaceDestroyed cannot disturb the loop.
                for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks()))
                    cb.surfaceDestroyed(h);
            }
            c.destroy();
        });
        return c;
    }

    /** A person logs in and taps the robot page's video button. */
    private RealViewSDJ openRealViewSDJ(String account, String cid) throws Exception {
        register(account, "secret1");
        // bind returns the simulated robot, kept in d for the test's checks.
        d = bind(account, "secret1", cid, "Robot", "dpw");
        Activity main = login(account, "secret1");
        // The video button is tapped only once the first client has connected, so the screen opens
        // onto a live link.
        waitFor(() -> SSUDPClientGroup.objectOfIndex(0).isConnected);
        main.findViewById(R.id.imageButtonVideo).performClick();
        // The Intent the main screen fired is replayed through open, so this screen also gets a
        // teardown.
        return open(RealViewSDJ.class, shadowOf(main).getNextStartedActivity(), R.id.videoviewsmartdoor).get();
    }

    /** A device added on the phone, linked, and the screen opened by Intent with its position. */
    private <T extends Activity> ActivityController<T> openByIntent(Class<T> cls, String cid, int videoId) {
        // robot.add returns the simulated device for this cid and password, kept in d.
        d = robot.add(cid, "dpw", "Robot");
        SSUDPClientGroup.getInstance(); // as the main screen has done
        DataBase.getInstance().addDevice(ctx, cid, "Robot", "dpw");
        waitFor(() -> SSUDPClientGroup.objectOfCID(cid).isConnected);
        // The screen gets the last client's index as device_position, taken to be the device just
        // added; when the 3D test opens two screens, each gets its own index.
        return open(cls, new Intent().putExtra("device_position", SSUDPClientGroup.size() - 1), videoId);
    }

    /**
     * The 2D video view is the first child of videoviewsmartdoor; callers use it to reach its
     * decoder.
     */
    private static SYWRealVideoViewSSUDP2DGL video(Activity a) {
        return (SYWRealVideoViewSSUDP2DGL) ((ViewGroup) a.findViewById(R.id.videoviewsmartdoor)).getChildAt(0);
    }

    /** True once the decoder holds one of the robot's 64x48 pictures. */
    private static boolean decoded(FFmpeg f) {
        // A 64x48 4:2:0 frame needs 64*48 = 3072 luma bytes and 32*24 = 768 bytes for each chroma
        // plane; a non-zero return from getYUVFrame counts as a picture being ready.
        return f.videow == 64 && f.getYUVFrame(new byte[3072], new byte[768], new byte[768]) != 0;
    }

    private static void touch(View v, int action, float x, float y) {
        // Both times and the meta state are 0; the event goes straight to the given view.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        touch(v, MotionEvent.ACTION_UP, 1, 1);
    }

    @Test
    public void liveVideoPlaysUntilTheScreenCloses() throws Exception {
        RealViewSDJ a = openRealViewSDJ("13800000701", "VIDEO00000000701");
        // Both the robot's video flag and a decoded picture are needed before the layout check.
        waitFor(() -> d.video && decoded(video(a).mDecoder));
        View stop = a.findViewById(R.id.doorpanel_stop); // the last control, still on the screen
        int[] at = new int[2];
        stop.getLocationInWindow(at);
        // The stop control must have a height, and its bottom edge must lie within the decor view,
        // so it is not pushed off the screen.
        assertTrue(stop.getHeight() > 0 && at[1] + stop.getHeight() <= a.getWindow().getDecorView().getHeight());
        tap(a.findViewById(R.id.imageButtonBack));
        assertTrue(a.isFinishing());
        // Teardown runs now and the list is cleared, so the wait below sees the robot's video stop
        // and @After has nothing left to do.
        close();
        closers.clear();
        waitFor(() -> !d.video);
    }

    @Test
    public void speakerPlaysTheRobotAndMicTalksToIt() throws Exception {
        RealViewSDJ a = openRealViewSDJ("13800000702", "VIDEO00000000702");
        tap(a.findViewById(R.id.imageButtonPlayback));
        waitFor(() -> d.voice && AudioPlay.audioPlayVol > 1000000); // the tone's level, from the played samples
        // With the speaker on but the mic still off, nothing has reached the robot's voice input.
        assertEquals(0, d.voiceIn);
        tap(a.findViewById(R.id.imageButtonMic));
        // After the mic tap, the fake tone must reach the robot.
        waitFor(() -> d.voiceIn > 10);
        // A second playback tap turns listening off, which the robot sees as its voice flag
        // dropping.
        tap(a.findViewById(R.id.imageButtonPlayback));
        waitFor(() -> !d.voice);
    }

    @Test
    public void snapshotSavesTheCurrentPictureAsJpeg() throws Exception {
        String cid = "VIDEO00000000703";
        RealViewSDJ a = openRealViewSDJ("13800000703", cid);
        waitFor(() -> decoded(video(a).mDecoder));
        tap(a.findViewById(R.id.imageButtonPhoto));
        assertEquals(a.getString(R.string.RealViewToast), ShadowToast.getTextOfLatestToast());
        File[] shots = new File(FilePathManager.getCamPhotoPath(cid)).listFiles();
        // The cid's photo directory must hold exactly one file, the new snapshot.
        assertEquals(1, shots.length);
        // ImageIO reads the file back as JPEG; its 64x48 size depends on ShadowYuvImage doing the
        // encoding.
        BufferedImage img = ImageIO.read(shots[0]);
        assertEquals(64, img.getWidth());
        assertEquals(48, img.getHeight());
    }

    @Test
    public void recordingPlaysInTheAviPlayer() throws Exception {
        String cid = "VIDEO00000000704";
        RealViewSDJ a = openRealViewSDJ("13800000704", cid);
        waitFor(() -> decoded(video(a).mDecoder));
        View rec = a.findViewById(R.id.imageButtonRecord);
        tap(rec);
        File dir = new File(FilePathManager.getCamVideoPath(cid));
        // The directory is listed only once, right after the tap, so the AVI must exist by then;
        // avi[0] is that file in the waits below.
        File[] avi = dir.listFiles((f, n) -> n.endsWith(".avi"));
        // The bound works out to 512 + 4 * (12 + 4608) = 18992 bytes, where 4608 = 64*48*3/2 is
        // one 64x48 4:2:0 frame.
        waitFor(() -> avi[0].length() > 512 + 4 * (8 + 4 + 64 * 48 * 3 / 2)
                && a.findViewById(R.id.textRecordDate).getVisibility() == View.VISIBLE);
        tap(rec);
        // Stopping the recording leaves a .jpg with the same base name beside the .avi.
        assertTrue(new File(avi[0].getPath().replace(".avi", ".jpg")).length() > 0);
        // Opened with videoId 0, because the player has no surface for the teardown to destroy.
        AviFilePlayer p = open(AviFilePlayer.class, new Intent().putExtra("fileName", avi[0].getPath()), 0).get();
        SeekBar bar = p.findViewById(R.id.playerSeekBar);
        // The seek bar must span at least four units, and playback must move it on to two.
        assertTrue(bar.getMax() >= 4);
        waitFor(() -> bar.getProgress() >= 2);
    }

    @Test
    public void realViewDragPansTheCamera() {
        RealView a = openByIntent(RealView.class, "VIDEO00000000705", R.id.videoview).get();
        waitFor(() -> decoded(a.mView.mDecoder));
        View root = a.getWindow().getDecorView();
        // In all, the drag moves 100 px right and 10 px down; the robot must then receive 100 as
        // motorPara and 0 as motorMotion.
        touch(root, MotionEvent.ACTION_DOWN, 100, 100);
        touch(root, MotionEvent.ACTION_MOVE, 150, 105);
        touch(root, MotionEvent.ACTION_UP, 200, 110);
        waitFor(() -> d.motorPara == 100);
        assertEquals(0, d.motorMotion);
    }

    @Test
    public void threeDViewsShowVideoAndSwitchMode() throws Exception {
        RealView3D a = openByIntent(RealView3D.class, "VIDEO00000000706", R.id.videoview).get();
        RealView3DJetway b = openByIntent(RealView3DJetway.class, "VIDEO00000000707", R.id.videoview).get();
        // drawMode is a static field shared by both views, so on each activity two double taps
        // switch it to 1 and then back to 0.
        for (Activity x : new Activity[]{a, b}) {
            SYWRealVideoViewSSUDP3DGL v = x == a ? a.mView : b.mView;
            waitFor(() -> decoded(v.mDecoder));
            View root = x.getWindow().getDecorView();
            for (int mode : new int[]{1, 0}) {
                Thread.sleep(350); // apart from the last tap
                // Two down-up pairs make one double tap.
                for (int i = 0; i < 2; i++) {
                    touch(root, MotionEvent.ACTION_DOWN, 100, 100);
                    touch(root, MotionEvent.ACTION_UP, 100, 100);
                }
                waitFor(() -> SSUDP3DGLES.drawMode == mode);
            }
        }
        // A snapshot taken from the 3D view must also be a 48-pixel-high JPEG.
        a.findViewById(R.id.imageButtonPhoto).performClick();
        File[] shots = new File(FilePathManager.getCamPhotoPath("VIDEO00000000706")).listFiles();
        assertEquals(48, ImageIO.read(shots[0]).getHeight());
    }

    @Test
    public void voiceCallCarriesVoiceBothWaysAfterPauseAndResume() {
        ActivityController<Voice_call> c = openByIntent(Voice_call.class, "VOICE00000000708", 0);
        // The second round checks that voice flows both ways again after a pause and resume.
        for (int round = 0; round < 2; round++) {
            // Counters are reset so each round needs fresh audio: more than 10 from the phone's
            // mic at the robot, and more than 4000 played on the phone.
            d.voiceIn = 0;
            played.set(0);
            waitFor(() -> d.voice && d.voiceIn > 10 && played.get() > 4000);
            if (round == 0) {
                // Pausing must make the robot's voice flag drop before the screen resumes.
                c.pause();
                waitFor(() -> !d.voice);
                c.resume();
            }
        }
    }

    @Test
    public void cancelledPadStopsDrivingAndThePhoneSleepsWhileAway() throws Exception {
        register("13800000709", "secret1");
        d = bind("13800000709", "secret1", "VIDEO00000000709", "Robot", "dpw");
        Activity main = login("13800000709", "secret1");
        waitFor(() -> SSUDPClientGroup.objectOfIndex(0).isConnected);
        main.findViewById(R.id.imageButtonVideo).performClick();
        ActivityController<RealViewSDJ> c = open(RealViewSDJ.class, shadowOf(main).getNextStartedActivity(), R.id.videoviewsmartdoor);
        View up = c.get().findViewById(R.id.doorpanel_up);
        // Holding the up control sends drive commands on the main looper, whose clock the test
        // advances by hand.
        touch(up, MotionEvent.ACTION_DOWN, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(160)); // sent at 50, 150 ms
        // A cancelled touch must stop further drive commands, leaving exactly the two already
        // sent.
        touch(up, MotionEvent.ACTION_CANCEL, 1, 1);
        waitFor(() -> d.drives == 2);
        // A further 500 ms of looper time and 200 ms of real time must bring no third drive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(200);
        assertEquals(2, d.drives);

        // The wake lock is read from the activity's private wakeLock field.
        PowerManager.WakeLock lock = org.robolectric.util.ReflectionHelpers.getField(c.get(), "wakeLock");
        assertTrue(lock.isHeld());
        // The lock must be released once the screen is stopped and taken again after restart.
        c.pause().stop();
        assertFalse(lock.isHeld());
        c.restart().start().resume();
        assertTrue(lock.isHeld());
    }

    @Test
    public void liveViewsLetTheScreenSleepOnlyWhileInBackground() {
        int n = 0;
        for (Class<? extends Activity> cls : java.util.Arrays.asList(RealView.class, RealView3D.class, RealView3DJetway.class)) {
            // n++ gives the cids VIDEO00000000710, VIDEO00000000711 and VIDEO00000000712, one
            // robot per screen.
            ActivityController<? extends Activity> c = openByIntent(cls, "VIDEO0000000071" + n++, R.id.videoview);
            android.os.PowerManager.WakeLock lock = org.robolectric.util.ReflectionHelpers.getField(c.get(), "wakeLock");
            assertTrue(lock.isHeld());
            // On these screens pause alone must release the lock, and resume must take it back.
            c.pause();
            assertTrue(!lock.isHeld());
            c.resume();
            assertTrue(lock.isHeld());
        }
    }

    @Test
    public void liveViewRecordsAgainAndIgnoresVoiceWithoutAudio() throws Exception {
        RealView a = openByIntent(RealView.class, "VIDEO00000000720", R.id.videoview).get();
        File dir = java.nio.file.Files.createTempDirectory("rec").toFile();
        // fileRecorder returns true when a recording starts, even with no decoded picture yet.
        assertTrue(a.mView.fileRecorder(new File(dir, "1.avi").getPath()));
        // The first recorder is kept to check that starting a second recording on the same view
        // closes it.
        Object first = org.robolectric.util.ReflectionHelpers.getField(a.mView, "fileRecord");
        assertTrue(a.mView.fileRecorder(new File(dir, "2.avi").getPath()));
        assertTrue(org.robolectric.util.ReflectionHelpers.getField(first, "out") == null); // closed
        a.mView.fileRecorderClose();

        // Builds another view on the same client with both trailing flags false; enabling voice
        // and destroying its surface must finish without an exception.
        SYWRealVideoViewSSUDP2DGL mute = new SYWRealVideoViewSSUDP2DGL(a, null, a.mClient, 64, 48, false, false);
        mute.enableVoice(true);
        mute.surfaceDestroyed(mute.getHolder());
    }
}
