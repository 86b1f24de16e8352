/*
 * Robolectric tests of a robot's control screens against a simulated robot. Most tests call page()
 * to log in with one robot, open MapViewSDJ, SDJClearMap or SDJClearTask from the main screen's
 * buttons, drive them with synthetic touches, and then poll until the simulated Robot.Device
 * fields and the app's SSUDPClient state agree. page() sets the fields d and c, which stopped()
 * and the assertions read, so it must run first. The last three tests call SDJCtrl.getMapData,
 * MapView.draw and SmartDoorPanel.onTouchEvent directly, with no login.
 */
package www.glinkwin.com.glink.SDJ;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import device.Robot;
import www.doorway.com.clean.R;
import www.glinkwin.com.glink.AppTest;
import www.glinkwin.com.glink.BleDoor.SmartDoorPanel;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Robot control pads, the cleaning map and the weekly schedule, from a robot's page. */
public class RobotControlTest extends AppTest {
    /**
     * d is the simulated robot and c is the app's client for it at group index 0; both are set by
     * page().
     */
    Robot.Device d;
    SSUDPClient c;

    /** Logs in with one robot bound and waits until its first device info has arrived. */
    Activity page(String account, String cid) throws Exception {
        register(account, "secret1");
        d = bind(account, "secret1", cid, "Robot", "123456");
        d.weekMask = 5; // Monday 8:30 and Wednesday 0:00 on
        // Slot 0's time is what the schedule screen must show as "8:30".
        d.weekHour[0] = 8;
        d.weekMin[0] = 30;
        Activity main = login(account, "secret1");
        c = SSUDPClientGroup.objectOfIndex(0);
        // (byte)180 is -76, the value a signed byte holding 180 reads as. The wait ends once the
        // first status report has reached the client.
        waitFor(() -> c.sdjDevice.sts_battery == (byte)180);
        return main;
    }

    static void touch(View v, int action) {
        // Sends a single touch at (10,10) with zero down and event times, which is enough for
        // press and hold handlers.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    static void press(View v) {
        touch(v, MotionEvent.ACTION_DOWN);
        touch(v, MotionEvent.ACTION_UP);
    }

    @Test
    public void padsStartEachModeAndStop() throws Exception {
        Activity main = page("13800000601", "IK00000000000601");
        main.findViewById(R.id.imageButtonVideo).performClick();
        MapViewSDJ v = next(main, MapViewSDJ.class);
        // Each pair is a pad id and the clear mode it should set. Stop comes last and expects mode
        // 3 because it leaves the mode set by the charge pad and only clears startStop.
        int[][] modes = {{R.id.LinearLayoutLocal, 1}, {R.id.LinearLayoutEmphases, 4}, {R.id.LinearLayoutBorder, 0},
                {R.id.linearLayoutStrengthenSuction, 5}, {R.id.linearLayoutCharge, 3}, {R.id.doorpanel_stop, 3}};
        for (int[] m : modes) {
            press(v.findViewById(m[0]));
            int run = m[0] == R.id.doorpanel_stop ? 0 : 1;
            waitFor(() -> d.clearMode == m[1] && d.startStop == run);
            // Asks the robot for its status so that the app's sdjDevice copy catches up with the
            // device.
            SDJCtrl.SDJReadInfo(c);
            waitFor(() -> c.sdjDevice.sts_clear_mode == m[1] && c.sdjDevice.sts_startstop == run);
        }
    }

    @Test
    public void holdingAPadRepeatsTheDriveCommandUntilReleased() throws Exception {
        Activity main = page("13800000602", "IK00000000000602");
        main.findViewById(R.id.imageButtonVideo).performClick();
        MapViewSDJ v = next(main, MapViewSDJ.class);
        // Each pair is a pad id and the drive direction the robot should record.
        int[][] pads = {{R.id.doorpanel_left, 1}, {R.id.doorpanel_up, 0}, {R.id.doorpanel_right, 2}};
        for (int[] p : pads) {
            int before = d.drives;
            touch(v.findViewById(p[0]), MotionEvent.ACTION_DOWN);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(260)); // sent at 50, 150, 250 ms
            touch(v.findViewById(p[0]), MotionEvent.ACTION_UP);
            // Each hold must send exactly three drive commands in the pad's direction.
            waitFor(() -> d.drives == before + 3 && d.dir == p[1]);
        }
        // After extra idle time and a short real sleep for the network thread, the count must
        // still be 3 pads × 3 = 9, which proves that releasing a pad stops the repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(200);
        assertEquals(9, d.drives);
    }

    @Test
    public void mapGrowsWhileCleaningOnBothMapScreens() throws Exception {
        Activity main = page("13800000603", "IK00000000000603");
        main.findViewById(R.id.imageButtonVideo).performClick();
        // Controllers are used instead of next() so that both map screens can be paused and
        // restarted later.
        ActivityController<MapViewSDJ> ctl1 = Robolectric.buildActivity(MapViewSDJ.class,
                shadowOf(main).getNextStartedActivity()).setup();
        MapViewSDJ v = ctl1.get();
        main.findViewById(R.id.imageButtonNav).performClick();
        ActivityController<SDJClearMap> ctl2 = Robolectric.buildActivity(SDJClearMap.class,
                shadowOf(main).getNextStartedActivity()).setup();
        MapView[] maps = {v.findViewById(R.id.mapview), ctl2.get().findViewById(R.id.mapview)};
        press(v.findViewById(R.id.LinearLayoutLocal));
        waitFor(() -> c.mapCells.size() > 15);
        stopped(v);
        int n = c.mapCells.size();
        // Cell indices must run 0, 1, 2 … with no gap or duplicate.
        for (int i = 0; i < n; i++)
            assertEquals(i, c.mapCells.get(i).index);
        for (MapView mv : maps) {
            // Both views draw the client's own list object, not a copy.
            assertSame(c.mapCells, mv.cellArrayList);
            Canvas canvas = new Canvas(Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888));
            mv.draw(canvas);
            // The first circle drawn is the robot marker.
            ShadowCanvas.CirclePaintHistoryEvent robot = shadowOf(canvas).getDrawnCircle(0);
            assertEquals(Color.YELLOW, robot.paint.getColor());
            // the cells' box is centred, so the last cell sits at its offset from the box centre
            int s = mv.dotScale, minX = 999, maxX = 0, minY = 999, maxY = 0;
            for (MapCell m : c.mapCells) {
                minX = Math.min(minX, m.x);
                maxX = Math.max(maxX, m.x);
                minY = Math.min(minY, m.y);
                maxY = Math.max(maxY, m.y);
            }
            MapCell last = c.mapCells.get(n - 1);
            // Example: width 300, dotScale 2, minX 10, maxX 20, last.x 15 gives 150 − 10 + 10 =
            // 150.
            assertEquals(mv.getWidth() / 2 - (maxX - minX) * s / 2 + (last.x - minX) * s, robot.centerX, 0);
            assertEquals(mv.getHeight() / 2 - (maxY - minY) * s / 2 + (last.y - minY) * s, robot.centerY, 0);
        }
        // map screens left and come back to still follow the map; a new run starts a fresh one
        for (ActivityController<?> ctl : new ActivityController<?>[]{ctl1, ctl2})
            ctl.pause().stop().restart().start().resume();
        for (MapView mv : maps)
            shadowOf(mv).clearWasInvalidated();
        MapCell first = c.mapCells.get(0);
        press(v.findViewById(R.id.LinearLayoutLocal));
        waitFor(() -> d.startStop == 1 && shadowOf(maps[0]).wasInvalidated() && shadowOf(maps[1]).wasInvalidated());
        stopped(v);
        // A different object at index 0 shows the new run replaced the map rather than appending
        // to it.
        assertTrue(first != c.mapCells.get(0));
        assertEquals(0, c.mapCells.get(0).index);
    }

    /** Stops the robot and waits until the app holds every cell it sent. */
    void stopped(Activity v) throws InterruptedException {
        press(v.findViewById(R.id.doorpanel_stop));
        waitFor(() -> d.startStop == 0);
        // The sleep gives in-flight map packets time to arrive before the counts are compared with
        // the number of cells the robot sent.
        Thread.sleep(300);
        waitFor(() -> c.mapCells.size() == d.mapCells);
    }

    @Test
    public void weeklyScheduleIsSavedAndComesBack() throws Exception {
        Activity main = page("13800000604", "IK00000000000604");
        main.findViewById(R.id.imageButtonCtrl).performClick();
        SDJClearTask t = next(main, SDJClearTask.class);
        // These values come from page(): slot 1 is at 8:30 and on, and slot 2 is off.
        assertEquals("8:30", ((TextView) t.findViewById(R.id.textWeekT1)).getText().toString());
        assertTrue(((Switch) t.findViewById(R.id.switchWeek1)).isChecked());
        assertFalse(((Switch) t.findViewById(R.id.switchWeek2)).isChecked());

        t.findViewById(R.id.textWeekT2).performClick();
        // Idling runs the pending fragment transaction so that the time dialog can be found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        TimeFragmentDialog fd = (TimeFragmentDialog) t.getFragmentManager().findFragmentByTag("TimeFragmentDialog");
        // From 0:00, seven rows up gives hour 7, and fifteen rows down wraps the minute round to
        // 45.
        drag(fd.getDialog().findViewById(R.id.pickerViewH), 7);
        drag(fd.getDialog().findViewById(R.id.pickerViewM), -15);
        fd.getDialog().findViewById(R.id.time_ok_tv).performClick();
        assertEquals("7:45", ((TextView) t.findViewById(R.id.textWeekT2)).getText().toString());
        // This turns slot 1 off and slot 2 on. Mask 5 (bits 0 and 2) becomes 4 + 2 = 6, with bit 2
        // left unchanged.
        t.findViewById(R.id.switchWeek1).performClick();
        t.findViewById(R.id.switchWeek2).performClick();
        t.findViewById(R.id.save).performClick();
        assertEquals(t.getString(R.string.SDJClearTaskToast), ShadowToast.getTextOfLatestToast());
        waitFor(() -> d.weekMask == 4 + 2 && d.weekHour[1] == 7 && d.weekMin[1] == 45 && c.sdjDevice.sts_week_mask == 6);

        // Reopening the screen must show the saved values again rather than the defaults.
        t.findViewById(R.id.back).performClick();
        main.findViewById(R.id.imageButtonCtrl).performClick();
        t = next(main, SDJClearTask.class);
        assertEquals("7:45", ((TextView) t.findViewById(R.id.textWeekT2)).getText().toString());
        assertTrue(((Switch) t.findViewById(R.id.switchWeek2)).isChecked());
        assertFalse(((Switch) t.findViewById(R.id.switchWeek1)).isChecked());
    }

    /** Drags a picker by rows (up: positive) and lifts the finger. */
    static void drag(View picker, int rows) {
        // A row is taken to be a third of the picker's height, and the gesture starts at its
        // middle, so subtracting rows × h moves the finger up for positive rows.
        float h = picker.getHeight() / 3f, y = picker.getHeight() / 2f;
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y - rows * h, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y - rows * h, 0));
    }

    @Test
    public void cancelledPadGestureStopsTheRepeat() throws Exception {
        Activity main = page("13800000605", "IK00000000000605");
        main.findViewById(R.id.imageButtonVideo).performClick();
        MapViewSDJ v = next(main, MapViewSDJ.class);
        touch(v.findViewById(R.id.doorpanel_up), MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(160)); // sent at 50, 150 ms
        // CANCEL must stop the repeat just as UP does, leaving only the two sends.
        touch(v.findViewById(R.id.doorpanel_up), MotionEvent.ACTION_CANCEL);
        waitFor(() -> d.drives == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(200);
        assertEquals(2, d.drives);
    }

    static boolean awake(Activity a) throws Exception {
        // wakeLock is a private field, so it is read by reflection and asked whether it is
        // currently held.
        java.lang.reflect.Field f = a.getClass().getDeclaredField("wakeLock");
        f.setAccessible(true);
        return ((PowerManager.WakeLock) f.get(a)).isHeld();
    }

    @Test
    public void mapScreensLetThePhoneSleepWhileAwayAndTurn() throws Exception {
        Activity main = page("13800000606", "IK00000000000606");
        main.findViewById(R.id.imageButtonVideo).performClick();
        ActivityController<MapViewSDJ> ctl1 = Robolectric.buildActivity(MapViewSDJ.class,
                shadowOf(main).getNextStartedActivity()).setup();
        main.findViewById(R.id.imageButtonNav).performClick();
        ActivityController<SDJClearMap> ctl2 = Robolectric.buildActivity(SDJClearMap.class,
                shadowOf(main).getNextStartedActivity()).setup();
        for (ActivityController<?> ctl : new ActivityController<?>[]{ctl1, ctl2}) {
            // Each map screen holds its wake lock while resumed, releases it once stopped, and
            // takes it again on return.
            assertTrue(awake(ctl.get()));
            ctl.pause().stop();
            assertFalse(awake(ctl.get()));
            ctl.restart().start().resume();
            assertTrue(awake(ctl.get()));
        }
        Configuration land = new Configuration(ctl1.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        MapViewSDJ v = ctl1.get();
        ctl1.configurationChange(land); // the screen takes the turn itself
        // The same instance must survive the orientation change, so the activity is not recreated.
        assertSame(v, ctl1.get());
        for (ActivityController<?> ctl : new ActivityController<?>[]{ctl1, ctl2})
            ctl.pause().stop().destroy();
    }

    @Test
    public void mapPacketOfSixteenCellsIsRead() throws Exception {
        Robot.Device r = robot.add("IK00000000000607", "123456", "Robot");
        // mapPacket is private on the simulator, so reflection builds a raw packet for 16 cells.
        java.lang.reflect.Method packet = Robot.class.getDeclaredMethod("mapPacket", Robot.Device.class, int.class);
        packet.setAccessible(true);
        byte[] p = (byte[]) packet.invoke(null, r, 16);
        ArrayList<MapCell> cells = new ArrayList<>();
        // Only the packet bytes matter here; the other arguments are null, and the whole packet
        // from offset 0 must parse into exactly 16 cells.
        assertTrue(SDJCtrl.getMapData(null, cells, null, p, 0, p.length));
        assertEquals(16, cells.size());
    }

    @Test
    public void mapWithNoHeightIsDrawnWithoutHanging() throws Exception {
        MapView mv = new MapView(ctx, null);
        ArrayList<MapCell> cells = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            MapCell m = new MapCell();
            // Three cells on a diagonal, at (0,0), (1,1) and (2,2).
            m.x = m.y = m.index = i;
            cells.add(m);
        }
        mv.setMapList(cells);
        mv.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
        mv.layout(0, 0, 300, 0);
        // Drawing runs on a daemon thread joined for at most 5 s, so a drawing loop that never
        // ends fails the test instead of hanging the run.
        Thread t = new Thread(() -> mv.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))));
        t.setDaemon(true);
        t.start();
        t.join(5000);
        assertFalse(t.isAlive());
    }

    @Test
    public void panelTestsThePixelUnderTheFingerAtTheViewsSize() {
        // The 10×10 bitmap is stretched over a 40×40 view, so view coordinates scale down by 4.
        Bitmap bm = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888); // left half opaque, right half clear
        for (int x = 0; x < 5; x++)
            for (int y = 0; y < 10; y++)
                bm.setPixel(x, y, Color.RED);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[0], new BitmapDrawable(ctx.getResources(), bm));
        SmartDoorPanel panel = new SmartDoorPanel(ctx);
        panel.setBackground(background);
        panel.setClickable(true);
        panel.layout(0, 0, 40, 40);
        // (15,30) maps to bitmap pixel (3,7), in the opaque half, so the touch is taken. (30,5)
        // maps to (7,1), in the clear half, so it is refused.
        assertTrue(panel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 15, 30, 0)));
        assertFalse(panel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 5, 0)));
    }
}
