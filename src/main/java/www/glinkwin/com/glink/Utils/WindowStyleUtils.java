package www.glinkwin.com.glink.Utils;

import android.app.Activity;
import android.graphics.Color;

import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * Status-bar tint of a screen, as Cloud_disk sets it by hand.
 */
public class WindowStyleUtils {
    public static void setWindowStyle(Activity activity, boolean tint, String color) {
        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        tintManager.setStatusBarTintEnabled(tint);
        tintManager.setTintColor(Color.parseColor(color));
    }
}
