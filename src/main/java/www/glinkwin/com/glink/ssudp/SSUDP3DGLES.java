package www.glinkwin.com.glink.ssudp;

/**
 * GL drawing of a decoder handle's picture as the original view or the 3D (fisheye) view, done by
 * the ssudp library.
 */
public class SSUDP3DGLES {
    static {
        System.loadLibrary("ssudp");
    }

    public static native int SurfaceCreated(int flag);
    public static native int SurfaceChanged(int width, int height);
    public static native int DrawFrame(int decoder);
    public static native int SurfaceDestroy();
    public static native int SetDrawMode(int mode);
    public static native int touchMoved(float dx, float dy);
    public static native int SetRotate(float rotate);
}
