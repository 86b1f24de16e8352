/*
 * Builds and parses the framed byte packets exchanged with the device over an SSUDPClient. Each
 * frame starts with 0xAA, then the length minus 3, then a group byte; its last byte is a checksum
 * written by mksdjPacket. The SDJ* senders each fill a small fixed frame, checksum it, and pass it
 * to SDJSendPacket, which sends with TAGID_TRANSMIT only while the client is connected.
 * getDeviceInfo decodes a group 6 status frame into mClient.sdjDevice, including the seven week
 * entries, and getMapData appends decoded group 3 map cells to a caller-owned list.
 */
package www.glinkwin.com.glink.SDJ;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;

import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

public class SDJCtrl {
    private static final String TAG = "SDJCtrl";

    /**
     * Produces a 20-byte frame: header, group 2, command 48, a day mask at byte 4, then hour and
     * minute for each of the seven entries at bytes 5 to 18, and the checksum at 19. Expects at
     * least seven entries.
     */
    public static byte[] weekMemberToBytes(ArrayList<SDJWeek> week) {
        byte[] bytes = new byte[20];
        bytes[0] = (byte)0xAA;
        bytes[1] = (byte)(bytes.length-3);
        bytes[2] = 2;
        bytes[3] = 48;
        bytes[4] = 0;

        int index = 5;
        for (int i = 0; i < 7; i++) {
            // Out-of-range times are forced to 0 and the entry switched off; this changes the
            // caller's objects, not only the bytes.
            if (week.get(i).hour > 23 || week.get(i).hour < 0) {
                week.get(i).hour = 0;
                week.get(i).on = false;
            }

            if (week.get(i).min > 59 || week.get(i).min < 0) {
                week.get(i).min = 0;
                week.get(i).on = false;
            }

            // Each entry enters at bit 6 and later shifts move it down, so entry i ends at bit i;
            // with only entries 0 and 2 on, the mask is 0x05, which getDeviceInfo decodes the same
            // way.
            bytes[4] = (byte)(bytes[4] >> 1);
            if (week.get(i).on)
                bytes[4] = (byte)(bytes[4] | 0x40);
            bytes[index++] = (byte)week.get(i).hour;
            bytes[index++] = (byte)week.get(i).min;
        }

        mksdjPacket(bytes, bytes.length);
        return bytes;
    }

    /**
     * Forwards to getMapData only when len is positive and drops its boolean result.
     */
    public static void getMapOldData(Context context, ArrayList<MapCell> cellArrayList, SSUDPClient mClient, byte[] buffer, int offset, int len) {
        if (len > 0)
            getMapData(context, cellArrayList, mClient, buffer, offset, len);
    }

    /**
     * Header: 0xAA, length-3, group 3, one type byte, two 16-bit little-endian fields (the second
     * is the cell count). Then each cell takes 8 bytes. len must be the whole packet length for
     * the length check below.
     */
    public static boolean getMapData(Context context, ArrayList<MapCell> cellArrayList, SSUDPClient mClient, byte[] serverBuf, int offset, int len) {
        if (serverBuf == null || offset < 0 || len < 0 || offset > serverBuf.length)
            return false;
        // The sum is done in long so a large offset plus len cannot overflow int, and end is
        // capped at the buffer size so the per-cell checks never read past the array.
        int end = (int)Math.min((long)serverBuf.length, (long)offset + len);
        if (end - offset < 8)
            return false;
        if (0xAA != JCType.ubyteToInt(serverBuf[offset++]))
            return false;
        // The length byte is checked against the len argument, not against end, so the caller must
        // pass the exact frame length.
        if ((JCType.ubyteToInt(serverBuf[offset++])+3) != len)
            return false;
        if (3 != serverBuf[offset++])
            return false;

        byte ftype = serverBuf[offset++];
        int baseX = JCType.byte2shortLittle(serverBuf, offset);
        offset += 2;

        int count = JCType.byte2shortLittle(serverBuf, offset);
        offset += 2;

        // Each cell is checked for 8 remaining bytes first; a short frame returns false but keeps
        // any cells already appended.
        for (int i = 0; i < count; i++) {
            if (end - offset < 8)
                return false;
            int ctype;
            int index = JCType.byte2shortLittle(serverBuf, offset);
            offset += 2;
            int posY = JCType.byte2shortLittle(serverBuf, offset);
            offset += 2;
            int posX = JCType.byte2shortLittle(serverBuf, offset);
            offset += 2;
            ctype = serverBuf[offset++];

            int angle = serverBuf[offset++];

            // An index not greater than the last stored one empties the list before adding, so
            // cells pile up across frames only while indexes keep rising.
            if (0 < cellArrayList.size())
                if (cellArrayList.get(cellArrayList.size()-1).index >= index)
                    while (0 < cellArrayList.size())
                        cellArrayList.remove(0);

            MapCell mapCell = new MapCell();
            // Positions are mirrored around 128: posX 130 gives x = -2, posX 0 gives x = 128.
            mapCell.x = 128 - posX;
            mapCell.y = 128 - posY;
            mapCell.type = ctype;
            mapCell.angle = angle;
            mapCell.index = index;
            cellArrayList.add(mapCell);
        }

        return true;
    }

    /**
     * Needs 30 bytes from offset: 3 header bytes, 10 status bytes, the day mask, 14 hour and
     * minute bytes, then the error code and battery. Returns false without touching mClient if the
     * header checks fail.
     */
    public static boolean getDeviceInfo(SSUDPClient mClient, byte[] serverBuf, int offset, int len) {
        if (serverBuf == null || offset < 0 || offset > serverBuf.length || serverBuf.length - offset < 30)
            return false;
        if (0xAA != JCType.ubyteToInt(serverBuf[offset++]))
            return false;
        if ((serverBuf[offset++]+3) != len)
            return false;
        if (6 != serverBuf[offset++])
            return false;

        mClient.sdjDevice.sts_power = serverBuf[offset++];
        mClient.sdjDevice.sts_volume = serverBuf[offset++];
        mClient.sdjDevice.sts_dir = serverBuf[offset++];
        //清理模式
        mClient.sdjDevice.sts_clear_mode = serverBuf[offset++];
        mClient.sdjDevice.sts_uv = serverBuf[offset++];
        mClient.sdjDevice.sts_sos = serverBuf[offset++];
        mClient.sdjDevice.sts_music_onoff = serverBuf[offset++];
        mClient.sdjDevice.sts_startstop = serverBuf[offset++];
        mClient.sdjDevice.sts_pos_push = serverBuf[offset++];
        mClient.sdjDevice.sts_music_playpause = serverBuf[offset++];

        mClient.sdjDevice.sts_week_mask = serverBuf[offset++];
        int mask = 0x01;

        //周任务
        for (int i = 0; i < 7; i++) {
            // Bit i of the mask switches entry i on, matching the layout weekMemberToBytes writes.
            if ((mClient.sdjDevice.sts_week_mask & mask) > 0)
                mClient.sdjDevice.week.get(i).on = true;
            else
                mClient.sdjDevice.week.get(i).on = false;
            mClient.sdjDevice.week.get(i).hour = serverBuf[offset++];
            mClient.sdjDevice.week.get(i).min = serverBuf[offset++];
            mask = mask << 1;
        }

        mClient.sdjDevice.sts_errocde = serverBuf[offset++];
        mClient.sdjDevice.sts_battery = serverBuf[offset++];

        return true;
    }

    /**
     * Sums bytes 2 through packetLength-2, skipping the marker and length bytes, and keeps the low
     * 8 bits; for the read request {0xAA, 1, 6, _} the checksum is 6.
     */
    public static void mksdjPacket(byte[] packet, int packetLength) {
        int sum = 0;
        packet[0] = (byte)0xAA;

        for (int i = 2; i < packetLength-1; i++) {
            sum += JCType.ubyteToInt(packet[i]);
        }
        sum &= 0x00FF;
        packet[packetLength-1] = (byte)sum;
    }

    /**
     * Four-byte request with group 1 and no payload; the checksum equals the group byte, 1.
     */
    public static int SDJReadBaseInfo(SSUDPClient client) {
        byte[] bytes = new byte[4];
        bytes[1] = (byte)(bytes.length-3);
        bytes[2] = 1;
        mksdjPacket(bytes, bytes.length);
        return SDJSendPacket(client, bytes, bytes.length);
    }

    /**
     * Same shape with group 6, the group getDeviceInfo accepts in a reply.
     */
    public static int SDJReadInfo(SSUDPClient client) {
        byte[] bytes = new byte[4];
        bytes[1] = (byte)(bytes.length-3);
        bytes[2] = 6;
        mksdjPacket(bytes, bytes.length);
        return SDJSendPacket(client, bytes, bytes.length);
    }

    /**
     * Start sends command 34 with the given mode byte; stop sends command 38 with payload 1; both
     * are group 2 frames of 6 bytes.
     */
    public static int SDJClearStart(SSUDPClient client, byte mode, boolean isStart) {
        byte bytes[];

        if (isStart) {
            bytes = new byte[6];
            bytes[1] = (byte)(bytes.length-3);
            bytes[2] = 2;
            bytes[3] = 34;
            bytes[4] = mode;
            mksdjPacket(bytes, bytes.length);
        }
        else {
            bytes = new byte[6];
            bytes[1] = (byte)(bytes.length-3);
            bytes[2] = 2;
            bytes[3] = 38;
            bytes[4] = 0x01;
            mksdjPacket(bytes, bytes.length);
        }

        return SDJSendPacket(client, bytes, bytes.length);
    }

    public static int SDJSyncDate(SSUDPClient client) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);
        int week = calendar.get(Calendar.DAY_OF_WEEK);

        // Calendar counts Sunday as 1 through Saturday as 7; this maps Monday to 0 and Sunday to
        // 6, so Wednesday (4) becomes 2.
        if (week == 1)
            week = 6;
        else
            week = week-2;

        // Nine bytes: group 2, command 49, hour, minute, second, weekday, checksum.
        byte[] bytes = new byte[9];
        bytes[1] = (byte)(bytes.length-3);
        bytes[2] = 2;
        bytes[3] = 49;
        bytes[4] = (byte)hour;
        bytes[5] = (byte)min;
        bytes[6] = (byte)sec;
        bytes[7] = (byte)week;
        mksdjPacket(bytes, bytes.length);
        return SDJSendPacket(client, bytes, bytes.length);
    }

    /**
     * Same frame as SDJClearStart's start branch with mode 0; SDJCharge, SDJCLocal and
     * SDJCStrengthenSuction below differ only in that byte (3, 4, 5).
     */
    public static int SDJCBorder(SSUDPClient client) {
        byte[] bytes = new byte[6];
        bytes[1] = (byte)(bytes.length-3);
        bytes[2] = 2;
        bytes[3] = 34;
        bytes[4] = 0;
        mksdjPacket(bytes, bytes.length);
        return SDJSendPacket(client, bytes, bytes.length);
    }

    public static int SDJCharge(SSUDPClient client) {
        byte[] bytes = new byte[6];
        bytes[1] = (byte)(bytes.length-3);
        bytes[2] = 2;
        bytes[3] = 34;
        bytes[4] = 3;
        mksdjPacket(bytes, bytes.length);
        return SDJSendPacket(client, bytes, bytes.length);
    }

    public static int SDJCLocal(SSUDPClient client) {
        byte[] bytes = new byte[6];
        bytes[1] = (byte)(bytes.length-3);
        bytes[2] = 2;
        bytes[3] = 34;
        bytes[4] = 4;
        mksdjPacket(bytes, bytes.length);
        return SDJSendPacket(client, bytes, bytes.length);
    }

    public static int SDJCStrengthenSuction(SSUDPClient client) {
        byte[] bytes = new byte[6];
        bytes[1] = (byte)(bytes.length-3);
        bytes[2] = 2;
        bytes[3] = 34;
        bytes[4] = 5;
        mksdjPacket(bytes, bytes.length);
        return SDJSendPacket(client, bytes, bytes.length);
    }

    /**
     * Command 33 with payload 0; SDJClearLeft and SDJClearRight use 1 and 2.
     */
    public static int SDJClearUp(SSUDPClient client) {
        byte[] bytes = new byte[6];
        bytes[1] = (byte)(bytes.length-3);
        bytes[2] = 2;
        bytes[3] = 33;
        bytes[4] = 0;
        mksdjPacket(bytes, bytes.length);
        return SDJSendPacket(client, bytes, bytes.length);
    }

    public static int SDJClearLeft(SSUDPClient client) {
        byte[] bytes = new byte[6];
        bytes[1] = (byte)(bytes.length-3);
        bytes[2] = 2;
        bytes[3] = 33;
        bytes[4] = 1;
        mksdjPacket(bytes, bytes.length);
        return SDJSendPacket(client, bytes, bytes.length);
    }

    public static int SDJClearRight(SSUDPClient client) {
        byte[] bytes = new byte[6];
        bytes[1] = (byte)(bytes.length-3);
        bytes[2] = 2;
        bytes[3] = 33;
        bytes[4] = 2;
        mksdjPacket(bytes, bytes.length);
        return SDJSendPacket(client, bytes, bytes.length);
    }

    /**
     * Here the caller's value becomes the command byte and the payload is fixed at 1.
     */
    public static int SDJPower(SSUDPClient client, byte power) {
        byte[] bytes = new byte[6];
        bytes[1] = (byte)(bytes.length-3);
        bytes[2] = 2;
        bytes[3] = power;
        bytes[4] = 1;
        mksdjPacket(bytes, bytes.length);
        return SDJSendPacket(client, bytes, bytes.length);
    }

    /**
     * Returns -1 without sending when the client is not connected; otherwise returns whatever
     * sendPacket returns.
     */
    public static int SDJSendPacket(SSUDPClient client, byte[] packet, int len) {
        if (!client.isConnected) return -1;
        return client.sendPacket(SSUDPConst.TAGID_TRANSMIT, packet, len);
    }

    /**
     * Same as above but sends the whole array.
     */
    public static int SDJSendPacket(SSUDPClient client, byte[] packet) {
        if (!client.isConnected) return -1;
        return client.sendPacket(SSUDPConst.TAGID_TRANSMIT, packet, packet.length);
    }
}
