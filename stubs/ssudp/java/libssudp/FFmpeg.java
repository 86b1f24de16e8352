package libssudp;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the video decoder of the vendor's libssudp (natives of the app's decoder.FFmpeg). A
 * frame is [u16 LE width][u16 LE height][I420 planes]; a handle keeps the last picture. A decode call
 * takes the frame at pos and returns (flags << 24) | next position: 1 and end when a picture is ready;
 * 2 and pos, without using the frame, when its size differs from the last one (the caller reads the
 * new size and calls again); -1 for a malformed frame.
 */
public class FFmpeg {
    private static final class Decoder {
        int w, h;
        byte[] yuv;
    }

    private static final AtomicInteger nextHandle = new AtomicInteger(1);
    private static final Map<Integer, Decoder> decoders = new ConcurrentHashMap<>();

    public static int ffmpegNew(int w, int h) {
        Decoder d = new Decoder();
        d.w = w;
        d.h = h;
        int handle = nextHandle.getAndIncrement();
        decoders.put(handle, d);
        return handle;
    }

    public static int ffmpegFree(int obj) {
        return decoders.remove(obj) == null ? -1 : 0;
    }

    public static int ffmpegReset(int obj, int w, int h) {
        Decoder d = decoders.get(obj);
        if (d == null) return -1;
        synchronized (d) {
            d.w = w;
            d.h = h;
            d.yuv = null;
        }
        return 0;
    }

    public static int ffmpegDecoder(int obj, byte[] buf, int pos, int size, Bitmap bitmap) {
        return -1;
    }

    public static int ffmpegDecoderFrameYUV(int obj, byte[] buf, int pos, int end) {
        return ffmpegDecoderYUV(obj, buf, pos, end, null, null, null);
    }

    public static int ffmpegDecoderYUV(int obj, byte[] buf, int pos, int end, byte[] y, byte[] u, byte[] v) {
        Decoder d = decoders.get(obj);
        if (d == null || pos < 0 || end > buf.length || end - pos < 4) return -1;
        int w = (buf[pos] & 0xff) | (buf[pos + 1] & 0xff) << 8;
        int h = (buf[pos + 2] & 0xff) | (buf[pos + 3] & 0xff) << 8;
        int n = w * h + 2 * (w / 2) * (h / 2);
        if (w == 0 || h == 0 || end - pos - 4 < n) return -1;
        synchronized (d) {
            if (w != d.w || h != d.h) {
                d.w = w;
                d.h = h;
                d.yuv = null;
                return 2 << 24 | pos;
            }
            d.yuv = Arrays.copyOfRange(buf, pos + 4, pos + 4 + n);
            if (y != null) copyPlanes(d, y, u, v);
        }
        return 1 << 24 | end;
    }

    public static int ffmpegGetSize(int obj) {
        Decoder d = decoders.get(obj);
        if (d == null) return 0;
        synchronized (d) {
            return d.w << 16 | d.h;
        }
    }

    public static int ffmpegGetYUV(int obj, byte[] y, byte[] u, byte[] v) {
        Decoder d = decoders.get(obj);
        if (d == null) return 0;
        synchronized (d) {
            if (d.yuv == null) return 0;
            copyPlanes(d, y, u, v);
        }
        return 1;
    }

    /** Planes tightly packed (strides w and w/2), each cut to its array. */
    private static void copyPlanes(Decoder d, byte[] y, byte[] u, byte[] v) {
        int ys = d.w * d.h, cs = (d.w / 2) * (d.h / 2);
        System.arraycopy(d.yuv, 0, y, 0, Math.min(ys, y.length));
        System.arraycopy(d.yuv, ys, u, 0, Math.min(cs, u.length));
        System.arraycopy(d.yuv, ys + cs, v, 0, Math.min(cs, v.length));
    }
}
