package device;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import www.glinkwin.com.glink.common.Utils;

/**
 * Stands in for the robot's configuration service on its own Wi-Fi access point, which the app's
 * ui/DeviceConfig reaches on UDP port 8008 of the device AP address (a setting; 127.0.0.1 here).
 * A robot put in AP mode ({@link #apMode}) is off the link until configured. An 18-byte read
 * (id 258 LE) is answered with 405 bytes: an 18-byte header with id 258 and the 387-byte config
 * (DeviceConfig's layout: Wi-Fi SSID and password, name, CID, password, CRC-16 at 385 over the bytes
 * before it). A 405-byte write (id 257) with a matching CRC sets the robot's Wi-Fi and password,
 * brings it back online (it then accepts links with that password) and is acknowledged with 18
 * bytes of id 257; a wrong CRC is answered with id 0x8101.
 */
public class ApConfig {
    public static final int PORT = 8008;
    private static final int READ = 258, WRITE = 257, ERR = 0x8101, CFG = 18;

    private final Robot robot;
    private DatagramSocket sock;
    private volatile Robot.Device dev;
    /** The Wi-Fi SSID and password written to each robot (by CID). */
    public final Map<String, String> ssid = new ConcurrentHashMap<>(), psk = new ConcurrentHashMap<>();

    ApConfig(Robot robot) {
        this.robot = robot;
    }

    /** The robot whose access point the phone joins: it leaves the link until configured. */
    public void apMode(String cid) {
        dev = robot.device(cid);
        dev.setOnline(false);
    }

    void start(InetAddress addr) throws IOException {
        final DatagramSocket s = sock = new DatagramSocket(PORT, addr);
        Thread t = new Thread(() -> {
            byte[] buf = new byte[1024];
            while (!s.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    byte[] reply = answer(buf, p.getLength());
                    if (reply != null)
                        s.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "robot-ap");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        if (sock != null)
            sock.close();
    }

    private byte[] answer(byte[] b, int n) {
        Robot.Device d = dev;
        int id = (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
        if (d == null || (id != READ || n != CFG) && (id != WRITE || n != CFG + 387))
            return null;
        byte[] r = new byte[id == READ ? CFG + 387 : CFG];
        if (id == READ) {
            put(r, 6, 8, 64, ssid.getOrDefault(d.cid, ""));
            put(r, 7, 72, 64, psk.getOrDefault(d.cid, ""));
            put(r, 153, 154, 32, d.name);
            put(r, -1, 186, 16, d.cid);
            put(r, 202, 203, 32, d.pwd);
            short crc = Utils.crc16(r, CFG, 385);
            r[CFG + 385] = (byte)crc;
            r[CFG + 386] = (byte)(crc >> 8);
        } else if (Utils.crc16(b, CFG, 385) != (short)((b[CFG + 385] & 0xFF) | b[CFG + 386] << 8)) {
            id = ERR;
        } else {
            ssid.put(d.cid, get(b, 6, 8));
            psk.put(d.cid, get(b, 7, 72));
            d.pwd = get(b, 202, 203);
            dev = null;
            d.setOnline(true);
        }
        r[0] = (byte)id;
        r[1] = (byte)(id >> 8);
        return r;
    }

    /** A config string: its length byte at lenAt (none if -1), its bytes at at (at most max). */
    private static void put(byte[] r, int lenAt, int at, int max, String v) {
        byte[] s = v.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(s.length, max);
        if (lenAt >= 0)
            r[CFG + lenAt] = (byte)n;
        System.arraycopy(s, 0, r, CFG + at, n);
    }

    private static String get(byte[] b, int lenAt, int at) {
        return new String(b, CFG + at, b[CFG + lenAt] & 0xFF, StandardCharsets.UTF_8);
    }
}
