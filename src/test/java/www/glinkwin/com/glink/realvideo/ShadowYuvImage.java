/*
 * Replaces YuvImage.compressToJpeg under Robolectric: each pixel of the requested rectangle is
 * converted from NV21 to RGB, and the image is written as JPEG through ImageIO, which also gives
 * the result.
 */
package www.glinkwin.com.glink.realvideo;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Robolectric's YuvImage.compressToJpeg writes nothing; this shadow (named in robolectric.properties)
 * encodes the NV21 picture with the JDK's JPEG writer, as the platform encoder does.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect r, int quality, OutputStream out) {
        int w = real.getWidth(), h = real.getHeight();
        byte[] d = real.getYuvData();
        BufferedImage img = new BufferedImage(r.width(), r.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = r.top; y < r.bottom; y++)
            for (int x = r.left; x < r.right; x++) {
                // NV21 stores w*h luma bytes first, then one V,U pair per 2x2 block; x & ~1 rounds
                // x down to even. For w=64, h=48 and pixel (5,3), luma is at 197 and V,U at
                // 3072+64+4 = 3140 and 3141.
                int l = d[y * w + x] & 0xff, c = w * h + (y / 2) * w + (x & ~1);
                // & 0xff reads the bytes as unsigned; chroma is centred on 128.
                int v = (d[c] & 0xff) - 128, u = (d[c + 1] & 0xff) - 128;
                img.setRGB(x - r.left, y - r.top, clamp(l + 1.402 * v) << 16
                        | clamp(l - 0.344 * u - 0.714 * v) << 8 | clamp(l + 1.772 * u));
            }
        try {
            // Returns false when no writer takes jpg, or when writing fails.
            return ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Keeps each channel within 0..255, so it fits its 8 bits of the packed RGB value.
     */
    private static int clamp(double c) {
        return (int) Math.max(0, Math.min(255, c));
    }
}
