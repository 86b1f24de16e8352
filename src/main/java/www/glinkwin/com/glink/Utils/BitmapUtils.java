package www.glinkwin.com.glink.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

public class BitmapUtils {
    /** The picture at path, or null when it is missing or unreadable. */
    public static Bitmap getDeviceCover(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Drops the view's reference to the picture it showed before; the caller has just set the
     * new one, so nothing is recycled here.
     */
    public static void ReleaseImgResource(View view) {
        view.destroyDrawingCache();
    }
}
