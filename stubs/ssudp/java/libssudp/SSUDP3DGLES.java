package libssudp;

/**
 * Stands in for the 3D (fisheye) GL drawing of the vendor's libssudp (natives of the app's
 * ssudp.SSUDP3DGLES). The renderer is not rebuilt: every call draws nothing and returns 0; the draw
 * mode (0 original, 1 3D) is kept for the next draw.
 */
public class SSUDP3DGLES {
    public static volatile int drawMode;

    public static int SurfaceCreated(int flag) {
        return 0;
    }

    public static int SurfaceChanged(int width, int height) {
        return 0;
    }

    public static int DrawFrame(int decoder) {
        return 0;
    }

    public static int SurfaceDestroy() {
        return 0;
    }

    public static int SetDrawMode(int mode) {
        drawMode = mode;
        return 0;
    }

    public static int touchMoved(float dx, float dy) {
        return 0;
    }

    public static int SetRotate(float rotate) {
        return 0;
    }
}
