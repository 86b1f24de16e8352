/*
 * Computes a 16-bit CRC bit by bit over len bytes starting at off and returns it as a short.
 */
package www.glinkwin.com.glink.common;

public class Utils {
    /**
     * CRC-16/MODBUS (polynomial 0xA001 reflected, initial value 0xFFFF).
     */
    public static short crc16(byte[] buf, int off, int len) {
        int crc = 0xffff;
        for (int i = off; i < off + len; i++) {
            crc ^= buf[i] & 0xff;
            for (int j = 0; j < 8; j++)
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xa001 : crc >> 1;
        }
        // Right shifts keep crc within 16 bits, so the cast loses nothing, though values above
        // 0x7fff come out negative.
        return (short) crc;
    }
}
