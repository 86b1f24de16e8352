/*
 * A Robolectric test with native graphics that starts the app. It starts a device.Robot and sends
 * the app to its port through system properties, then builds the manifest's launcher activity.
 * After idling, it builds the activity the launcher started, prints that screen's visible texts
 * and saves it as target/start.png.
 */
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import device.Robot;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: a robot stand-in, then the manifest's launcher activity under Robolectric (the
 * host); once the splash has handed over, prints the screen that shows with its texts and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Robot robot = new Robot();
        // Started with port 0; the port in use is read back through robot.port().
        robot.start(0);
        // Set before any activity is built, so app code reading these properties already sees
        // them.
        System.setProperty("ssudp.device", "127.0.0.1:" + robot.port());
        System.setProperty("ssudp.accounts", new File("target/accounts").getAbsolutePath());

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start and resume.
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Idling one second of looper time runs the launcher's posted work, so it can start its
        // next activity; getNextStartedActivity returns that intent.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Robolectric records started activities but does not launch them, so the test builds the
        // next one from its intent.
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        System.out.println("Showing: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView(), "  ");
        View root = screen.getWindow().getDecorView();
        // Bitmap size comes from the decor view, which setup has already laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
        robot.stop();
    }

    private static void print(View v, String indent) {
        // An invisible or gone view is skipped with its whole subtree.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Only text views with non-empty text are printed, all at the same indent.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent);
    }
}
