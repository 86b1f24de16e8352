package device;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the robot's firmware-update side (the app's ssudp.SSUDPUpdate). 0x70 announces a
 * package: int32 LE length, 16 sign bytes, 256 bytes of "key:value\n" text; 0x71 chunks carry its
 * bytes. Once the announced length has arrived the robot answers 0x73 (received) and, having
 * installed it (its notify "app ver" becomes the text's), 0x74 (updated); 0x72 when the chunks
 * overrun the length or the device refuses (Device.refuseUpdate).
 */
final class FirmwareUpdate {
    private static final Map<Robot.Link, FirmwareUpdate> pending = new ConcurrentHashMap<>();
    private int length;
    private String text;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    static void receive(Robot robot, Robot.Link link, int tag, byte[] p) {
        if (tag == 0x70) {
            if (p.length < 20)
                return;
            FirmwareUpdate u = new FirmwareUpdate();
            u.length = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            u.text = new String(p, 20, p.length - 20, StandardCharsets.ISO_8859_1);
            pending.put(link, u);
            return;
        }
        FirmwareUpdate u = pending.get(link);
        if (u == null)
            return;
        u.data.write(p, 0, p.length);
        if (u.data.size() < u.length)
            return;
        pending.remove(link);
        Robot.Device d = link.device;
        if (d.refuseUpdate || u.data.size() != u.length) {
            robot.send(link, 0x72, new byte[0]);
            return;
        }
        d.firmware = u.data.toByteArray();
        robot.send(link, 0x73, new byte[0]);
        for (String line : u.text.split("[\\n\\x00]"))
            if (line.startsWith("app ver:"))
                d.notify.put("app ver", line.substring(8));
        robot.send(link, 0x74, new byte[0]);
    }
}
