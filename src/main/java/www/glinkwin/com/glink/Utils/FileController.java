/*
 * Reports the screen's height and width in pixels from the given context's display metrics,
 * through one instance created on first call.
 */
package www.glinkwin.com.glink.Utils;

import android.content.Context;

/**
 * Screen size in pixels, for list rows sized by the screen.
 */
public class FileController {
    private static FileController singleton;

    public static FileController getInstance() {
        if (singleton == null)
            singleton = new FileController();
        return singleton;
    }

    public int ScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public int ScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
