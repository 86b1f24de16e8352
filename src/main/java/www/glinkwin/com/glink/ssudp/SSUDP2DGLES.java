package www.glinkwin.com.glink.ssudp;

/**
 * GL drawing of the picture held by a decoder handle, done by the ssudp library.
 */
public class SSUDP2DGLES {
    static {
        System.loadLibrary("ssudp");
    }

    public static native int SurfaceCreated(int flag);
    public static native int SurfaceChanged(int width, int height);
    public static native int DrawFrame(int decoder);
    public static native int SurfaceDestroy();
}
