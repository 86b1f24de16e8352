package www.glinkwin.com.glink.SYWMedia;

import java.io.FileOutputStream;
import java.io.IOException;

import www.glinkwin.com.glink.common.JCType;

/**
 * Writes video frames as the AVI file that AviFileVideo/SYWAviFileVideoView plays: a 512-byte
 * header, then one '00dc' chunk per frame (four-character id, LE32 size, payload,
 * and a pad byte after an odd size).
 */
public class SYWMediaRecord {
    private FileOutputStream out;

    public SYWMediaRecord(String path) {
        try {
            out = new FileOutputStream(path);
        } catch (IOException e) {
            out = null;
        }
    }

    /** 0 when the header was written. */
    public int writeHeader(byte[] buf, int off, int len) {
        if (out == null)
            return -1;
        try {
            out.write(buf, off, len);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** type is 3 for a key frame, 4 or 0 for the others; every frame is a '00dc' chunk. */
    public synchronized int writeFrame(byte[] buf, int off, int len, int type) {
        if (out == null)
            return -1;
        byte[] header = {'0', '0', 'd', 'c', 0, 0, 0, 0};
        JCType.int2byte(len, header, 4);
        try {
            out.write(header);
            out.write(buf, off, len);
            if ((len & 1) != 0)
                out.write(0);
            return len;
        } catch (IOException e) {
            return -1;
        }
    }

    public synchronized int Close() {
        try {
            if (out != null)
                out.close();
        } catch (IOException e) {
            return -1;
        }
        out = null;
        return 0;
    }
}
