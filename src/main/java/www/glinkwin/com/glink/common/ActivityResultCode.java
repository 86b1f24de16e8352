package www.glinkwin.com.glink.common;

import android.app.Activity;
import android.content.Intent;

import www.glinkwin.com.glink.Login.PasswdLogin;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

/**
 * Flags that screens leave for the device list: restart it after a bind, or log out (2).
 */
public class ActivityResultCode {
    public static int restart_camera_list = 0;
    public static int logout = 0;

    public static void setRestartMainList(int value) {
        restart_camera_list = value;
    }

    public static void setLogout(int value) {
        logout = value;
    }

    /**
     * After a logout the device list drops its links and gives way to the login form.
     */
    public static boolean isLogout(Activity activity) {
        if (logout != 2)
            return false;
        logout = 0;
        if (SSUDPClientGroup.isvalued()) {
            for (SSUDPClient client : SSUDPClientGroup.clientArrayList)
                SSUDPClientGroup.deleteClient(client);
        }
        activity.startActivity(new Intent(activity, PasswdLogin.class));
        activity.finish();
        return true;
    }
}
