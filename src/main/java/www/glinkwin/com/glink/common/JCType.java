/*
 * Converts between ints, shorts, longs and little-endian byte runs at a given offset, masking each
 * byte with 0xff so sign bits do not spread.
 */
package www.glinkwin.com.glink.common;

/**
 * Byte packing helpers. Every multi-byte value is little-endian, as the device protocol sends it.
 */
public class JCType {

    public static int ubyteToInt(byte b) {
        return b & 0xff;
    }

    public static int byte2int(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    /**
     * Lowest byte first: 0x12345678 becomes 78 56 34 12.
     */
    public static void int2byte(int v, byte[] b, int off) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    public static short byte2short(byte[] b, int off) {
        return (short) ((b[off] & 0xff) | (b[off + 1] & 0xff) << 8);
    }

    public static void short2byte(short v, byte[] b, int off) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    /** Unsigned 16-bit value. */
    public static int byte2shortLittle(byte[] b, int off) {
        // The mask undoes the sign of the short: bytes FF FF, read as -1 by byte2short, give 65535
        // here.
        return byte2short(b, off) & 0xffff;
    }

    /** Unsigned 32-bit value. */
    public static long byte2uint2long(byte[] b, int off) {
        return byte2int(b, off) & 0xffffffffL;
    }

    public static long byte2long(byte[] b, int off) {
        // The low word is read unsigned, so it does not fill the upper 32 bits with ones.
        return byte2uint2long(b, off) | (long) byte2int(b, off + 4) << 32;
    }
}
