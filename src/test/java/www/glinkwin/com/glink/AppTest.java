package www.glinkwin.com.glink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import device.Robot;
import www.doorway.com.clean.R;
import www.glinkwin.com.glink.Login.PasswdLogin;
import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Robolectric hosts it: one robot stand-in for the whole run, a fresh account
 * folder per test, and the app's process-wide state cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static Robot robot;
    protected Context ctx;
    protected File accounts;

    @Before
    public void startApp() throws Exception {
        if (robot == null) {
            robot = new Robot();
            robot.start(0);
        }
        System.setProperty("ssudp.device", "127.0.0.1:" + robot.port());
        accounts = Files.createTempDirectory("accounts").toFile();
        System.setProperty("ssudp.accounts", accounts.getPath());
        ctx = RuntimeEnvironment.getApplication();
        // A phone has DHCP info even off Wi-Fi; Robolectric's WifiManager has none until given.
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
    }

    @After
    public void stopApp() throws Exception {
        // The clients' threads end a little later: let them post to nobody, then run what they posted.
        if (SSUDPClient.handlerArrayList != null)
            SSUDPClient.handlerArrayList.clear();
        if (SSUDPClientGroup.isvalued()) {
            for (SSUDPClient client : SSUDPClientGroup.clientArrayList)
                SSUDPClientGroup.deleteClient(client);
            for (String slots : new String[]{"mOnStreamRecvedListener", "mOnChannelRecvedListener"}) {
                java.lang.reflect.Field field = SSUDPClientGroup.class.getDeclaredField(slots);
                field.setAccessible(true);
                java.util.Arrays.fill((Object[]) field.get(SSUDPClientGroup.getInstance()), null);
            }
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // Timers of screens left open (a register cooldown, a drive repeat) go on posting; with their
        // windows gone, what they post lays out nothing while the next test sets up.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (android.view.View root : new java.util.ArrayList<>(windows.getWindowViews()))
            windows.removeView(root, true);
        UsrMgr.Exit();
        ActivityResultCode.restart_camera_list = 0;
        ActivityResultCode.logout = 0;
        for (String[] f : new String[][]{{"database.DataBase", "singleton"}, {"ui.FilePathManager", "rootPath"},
                {"ssudp.SSUDPClientGroup", "singleton"}}) {
            java.lang.reflect.Field field = Class.forName("www.glinkwin.com.glink." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Idles the main looper until cond holds (10 s at most). */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Builds the activity that from started last, after checking its class. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The last code the account service sent to account (its outbox stands for the SMS). */
    protected String code(String account) throws Exception {
        String code = null;
        for (String line : Files.readAllLines(new File(accounts, "outbox.txt").toPath()))
            if (line.startsWith(account + " "))
                code = line.substring(account.length() + 1);
        return code;
    }

    /** Registers an account through the app's UsrMgr and the account service. */
    protected void register(String account, String pwd) throws Exception {
        UsrMgr um = UsrMgr.getInstance(ctx);
        um.newClient(account, pwd);
        assertEquals(0, um.RegisterReq());
        assertEquals(0, um.RegisterNow(code(account).getBytes()));
        um.Close();
    }

    /** A robot on the stand-in, bound to the account. */
    protected Robot.Device bind(String account, String pwd, String cid, String name, String devPwd) {
        Robot.Device d = robot.add(cid, devPwd, name);
        UsrMgr um = UsrMgr.getInstance(ctx);
        um.newClient(account, pwd);
        assertEquals(0, um.Login());
        assertEquals(0, um.BindDevice(cid, name, devPwd));
        um.Close();
        return d;
    }

    /** Types the account into the login form and logs in; returns the screen that opened. */
    protected Activity login(String account, String pwd) {
        PasswdLogin login = Robolectric.buildActivity(PasswdLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.accountedit)).setText(account);
        ((EditText) login.findViewById(R.id.passwordedit)).setText(pwd);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.isFinishing());
        Intent intent = shadowOf(login).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
