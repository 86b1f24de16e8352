package device;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the camera-carrying robot cleaner that the app reaches through libssudp. It serves
 * any number of robots (CIDs) on one TCP port, as the libssudp stand-in links to it:
 * the hello line {@code SSUDP <cid> <pwd> <udpPort>\n} is answered {@code OK <robotUdpPort>\n},
 * {@code PWD\n} (wrong password) or {@code OFFLINE\n} (unknown cid or robot away); then framed
 * streams {@code [tag u8][len u24 LE][payload]} pass both ways. Voice datagrams use one UDP socket.
 *
 * <p>Each robot's state is a {@link Device}; device info, notify text and GETVER are built from
 * it, and the app's commands change it. Streams are served by the cases of {@link #handle} /
 * {@link #handleSdj} / {@link #handleUdp}, which answer with {@link #send}.
 *
 * <p>Tests: {@code Robot r = new Robot(); Robot.Device d = r.add(cid, pwd, name); r.start(0);}
 * then point system property {@code ssudp.device} at {@code 127.0.0.1:r.port()}; {@code r.stop()}.
 * Command line: {@code java device.Robot [port] cid:pwd:name ...} prints the port.
 */
public class Robot {
    public static final int DEFAULT_PORT = 32100;

    /** One robot: its password, name, online flag and the state the app reads and changes. */
    public static class Device {
        public final String cid;
        public volatile String pwd;
        public volatile String name;
        private volatile boolean online = true;

        // The device-info packet (SDJCtrl.getDeviceInfo), one byte each.
        public volatile int power = 1, volume, dir, clearMode, uv, sos, musicOnoff;
        /** 1 while cleaning (mode command), 0 after stop. */
        public volatile int startStop;
        public volatile int posPush, musicPlayPause;
        /** Weekly timers: bit i of weekMask turns day i on (0 = Monday); weekHour/weekMin per day. */
        public volatile int weekMask;
        public final int[] weekHour = new int[7], weekMin = new int[7];
        public volatile int errcode;
        /** Cells of the cleaning map; each start command begins a new map (index from 0). */
        public volatile int mapCells;
        /** Drive commands received. */
        public volatile int drives;
        /** Raw battery byte: >= 100 is a percentage + 100 (180 = 80%); 0/1/2 full/mid/low. */
        public volatile int battery = 180;

        /** Clock from the app's time sync (group 2 sub 0x31); syncHour is -1 until synced. */
        public volatile int syncHour = -1, syncMin, syncSec, syncWeekday;

        /** Notify 0x60 (cmd 1) sent when a link opens: its msgid and the key:value text lines. */
        public volatile int msgid;
        public final Map<String, String> notify = Collections.synchronizedMap(new LinkedHashMap<>());

        /** GETVER (0x85) answer. */
        public volatile int runAppVer = 42, devType;

        /** Camera.java: video / voice on (last 0x15/0x17, 0x19/0x1b), voice datagrams received, last motor command. */
        public volatile boolean video, voice;
        public volatile int voiceIn, motorPara, motorMotion = -1;
        /** Firmware update (FirmwareUpdate): refuseUpdate makes it answer 0x72; firmware is the last package taken. */
        public volatile boolean refuseUpdate;
        public volatile byte[] firmware;

        final List<Link> links = new CopyOnWriteArrayList<>();

        Device(String cid, String pwd, String name) {
            this.cid = cid;
            this.pwd = pwd;
            this.name = name;
            notify.put("name", name);
            notify.put("app ver", "42");
            notify.put("hard ver", "2");
            notify.put("cpu", "jzt10");
            notify.put("os", "linux-3.10.14");
            notify.put("os release ver", "3.8.0");
        }

        public boolean isOnline() {
            return online;
        }

        /** Going offline closes every open link and refuses new ones until back online. */
        public synchronized void setOnline(boolean on) {
            online = on;
            if (!on)
                for (Link l : links)
                    l.close();
        }

        /** The open links (app instances) to this robot. */
        public List<Link> links() {
            return Collections.unmodifiableList(links);
        }

        /** 31 bytes: AA 1C 06, status bytes, week mask, 7 x (hour, min), errcode, battery, cs. */
        public synchronized byte[] info() {
            byte[] p = new byte[31];
            int[] v = {power, volume, dir, clearMode, uv, sos, musicOnoff, startStop, posPush, musicPlayPause, weekMask};
            p[2] = 6;
            int i = 3;
            for (int b : v)
                p[i++] = (byte)b;
            for (int d = 0; d < 7; d++) {
                p[i++] = (byte)weekHour[d];
                p[i++] = (byte)weekMin[d];
            }
            p[i++] = (byte)errcode;
            p[i] = (byte)battery;
            return sdj(p);
        }

        /** The notify text: one "key:value\n" line per entry (a value ends at a byte <= 0x0D). */
        public String notifyText() {
            StringBuilder sb = new StringBuilder();
            synchronized (notify) {
                for (Map.Entry<String, String> e : notify.entrySet())
                    sb.append(e.getKey()).append(':').append(e.getValue()).append('\n');
            }
            return sb.toString();
        }
    }

    /** One open link from the app to a robot. */
    public static class Link {
        public final Device device;
        /** The app's UDP address (host of the TCP peer, port from the hello line). */
        public final InetSocketAddress udpPeer;
        final Socket socket;
        final OutputStream out;
        private volatile boolean open = true;

        Link(Device device, Socket socket, int udpPort) throws IOException {
            this.device = device;
            this.socket = socket;
            this.out = socket.getOutputStream();
            this.udpPeer = new InetSocketAddress(socket.getInetAddress(), udpPort);
        }

        public boolean isOpen() {
            return open;
        }

        void close() {
            open = false;
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private ServerSocket server;
    private Thread acceptor;
    /** The robot's UDP socket (voice); its port goes in the OK line. */
    DatagramSocket udp;
    /** Its access point's config service (UDP 8008); ap.apMode(cid) puts a robot on it. */
    public final ApConfig ap = new ApConfig(this);

    public Device add(String cid, String pwd, String name) {
        Device d = new Device(cid, pwd == null ? "" : pwd, name);
        devices.put(cid, d);
        return d;
    }

    public Device device(String cid) {
        return devices.get(cid);
    }

    /** Listens on 127.0.0.1:port (0 = a free port) for TCP links and on a free UDP port. */
    public synchronized void start(int port) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(lo, port));
        udp = new DatagramSocket(0, lo);
        ap.start(lo);
        final ServerSocket ss = server;
        acceptor = daemon("robot-accept", () -> {
            while (!ss.isClosed()) {
                try {
                    final Socket s = ss.accept();
                    daemon("robot-link", () -> serve(s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        daemon("robot-map", () -> growMaps(ss));
        final DatagramSocket us = udp;
        daemon("robot-udp", () -> {
            byte[] buf = new byte[65536];
            while (!us.isClosed()) {
                try {
                    DatagramPacket dp = new DatagramPacket(buf, buf.length);
                    us.receive(dp);
                    Link l = linkOf(dp.getSocketAddress());
                    if (l != null)
                        handleUdp(l, dp.getData(), dp.getLength());
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public int port() {
        return server.getLocalPort();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    /** Closes the server, the UDP socket and every link; the port is free when it returns. */
    public synchronized void stop() {
        try {
            if (server != null)
                server.close();
            if (acceptor != null)
                acceptor.join(2000); // a socket closed while in accept() is freed when accept() returns
        } catch (IOException | InterruptedException e) {
        }
        if (udp != null)
            udp.close();
        ap.stop();
        for (Device d : devices.values())
            for (Link l : d.links)
                l.close();
    }

    /** Sends one framed stream; false (and the link closed) when it cannot be written. */
    public boolean send(Link link, int tag, byte[] payload) {
        byte[] b = new byte[4 + payload.length];
        b[0] = (byte)tag;
        b[1] = (byte)payload.length;
        b[2] = (byte)(payload.length >> 8);
        b[3] = (byte)(payload.length >> 16);
        System.arraycopy(payload, 0, b, 4, payload.length);
        synchronized (link) {
            try {
                link.out.write(b);
                link.out.flush();
                return true;
            } catch (IOException e) {
                link.close();
                return false;
            }
        }
    }

    /** Sends the notify (cmd 1, the device's msgid and text) to every open link of d. */
    public void pushNotify(Device d) {
        for (Link l : d.links)
            sendNotify(l);
    }

    void sendNotify(Link link) {
        byte[] text = link.device.notifyText().getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(12 + text.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(1).putInt(link.device.msgid).putInt(text.length).put(text);
        send(link, 0x60, b.array());
    }

    /** One stream from the app. Tags not served are ignored. */
    protected void handle(Link link, int tag, byte[] p) {
        Device d = link.device;
        switch (tag) {
            case 0x01: // UUID: ack, then the notify
                send(link, 0x02, new byte[0]);
                sendNotify(link);
                break;
            case 0x80: // TRANSMIT: an SDJ packet
                if (isSdj(p))
                    handleSdj(link, p);
                break;
            case 0x85: // GETVER
                send(link, 0x85, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(d.runAppVer).putInt(d.devType).array());
                break;
            case 0x15: // video start / stop, voice start / stop, motor
            case 0x17:
            case 0x19:
            case 0x1b:
            case 0x1d:
                Camera.handle(this, link, tag, p);
                break;
            case 0x1a: // alarm clip playback start / stop
            case 0x1c:
                Alarms.handle(this, link, tag, p);
                break;
            case 0x70: // UPDATE_APP_START / UPDATE_APP_DATA
            case 0x71:
                FirmwareUpdate.receive(this, link, tag, p);
                break;
            case 0x29: case 0x2e: case 0x30: case 0x33: case 0x39: case 0x3a: case 0x3b: case 0x3c: // FTP
                SdCard.of(d).handle(this, link, tag, p);
                break;
            default:
                break;
        }
    }

    /** An SDJ packet (AA, total-3, group, ..., cs) with a valid length and checksum. */
    protected void handleSdj(Link link, byte[] p) {
        Device d = link.device;
        int group = p[2], n = p.length;
        if (group == 6) { // ReadInfo
            send(link, 0x80, d.info());
            return;
        }
        if (group != 2 || n < 6)
            return;
        synchronized (d) {
            switch (p[3]) {
                case 0x22: // start cleaning in a mode, on a new map
                    d.clearMode = p[4];
                    d.startStop = 1;
                    d.mapCells = 0;
                    break;
                case 0x26: // stop
                    d.startStop = 0;
                    break;
                case 0x21: // drive: 0 up, 1 left, 2 right
                    d.dir = p[4];
                    d.drives++;
                    break;
                case 0x30: // weekly timers: mask, 7 x (hour, min)
                    if (n != 20)
                        break;
                    d.weekMask = p[4] & 0xFF;
                    for (int i = 0; i < 7; i++) {
                        d.weekHour[i] = p[5 + 2 * i];
                        d.weekMin[i] = p[6 + 2 * i];
                    }
                    break;
                case 0x31: // time sync: hh mm ss weekday
                    if (n != 9)
                        break;
                    d.syncMin = p[5];
                    d.syncSec = p[6];
                    d.syncWeekday = p[7];
                    d.syncHour = p[4];
                    break;
                default:
                    break;
            }
        }
    }

    /** Every 200 ms each cleaning robot adds 5 cells to its map and sends them to its links. */
    private void growMaps(ServerSocket ss) {
        while (!ss.isClosed()) {
            for (Device d : devices.values())
                if (d.startStop == 1) {
                    byte[] p = mapPacket(d, 5);
                    for (Link l : d.links)
                        send(l, 0x80, p);
                }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Adds n (at most 31: the length byte holds the packet's length - 3) cells along a back-and-forth
     * path, 10 to a row, and returns them as a group-3 packet: AA, len, 03, ftype, baseX, count,
     * n x (index, posY, posX, type 2 = cleaned, angle), cs; 16-bit values LE.
     */
    static byte[] mapPacket(Device d, int n) {
        ByteBuffer b = ByteBuffer.allocate(9 + 8 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.position(2);
        b.put((byte)3).put((byte)0).putShort((short)0).putShort((short)n);
        synchronized (d) {
            for (int k = 0; k < n; k++) {
                int i = d.mapCells++, row = i / 10, col = row % 2 == 0 ? i % 10 : 9 - i % 10;
                b.putShort((short)i).putShort((short)(100 + row)).putShort((short)(100 + col)).put((byte)2).put((byte)0);
            }
        }
        return sdj(b.array());
    }

    /** A datagram from the app's UDP port of an open link: its voice. */
    protected void handleUdp(Link link, byte[] buf, int len) {
        Camera.received(link, buf, len);
    }

    /** Fills in AA, the length byte and the checksum (sum of bytes 2..n-2) of an SDJ packet. */
    public static byte[] sdj(byte[] p) {
        p[0] = (byte)0xAA;
        p[1] = (byte)(p.length - 3);
        p[p.length - 1] = (byte)sum(p);
        return p;
    }

    static boolean isSdj(byte[] p) {
        return p.length >= 4 && (p[0] & 0xFF) == 0xAA && (p[1] & 0xFF) + 3 == p.length
                && (byte)sum(p) == p[p.length - 1];
    }

    private static int sum(byte[] p) {
        int s = 0;
        for (int i = 2; i < p.length - 1; i++)
            s += p[i] & 0xFF;
        return s & 0xFF;
    }

    private Link linkOf(java.net.SocketAddress from) {
        for (Device d : devices.values())
            for (Link l : d.links)
                if (l.udpPeer.equals(from))
                    return l;
        return null;
    }

    /** One connection: the hello line, then frames until either side closes. */
    private void serve(Socket s) {
        Link link = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            String[] w = readLine(in).trim().split(" ");
            if (w.length != 4 || !w[0].equals("SSUDP"))
                return;
            Device d = devices.get(w[1]);
            String pwd = w[2].equals("-") ? "" : w[2];
            OutputStream out = s.getOutputStream();
            synchronized (d == null ? this : d) {
                String reply;
                if (d == null || !d.online)
                    reply = "OFFLINE\n";
                else if (!d.pwd.equals(pwd))
                    reply = "PWD\n";
                else {
                    link = new Link(d, s, Integer.parseInt(w[3]));
                    d.links.add(link);
                    reply = "OK " + udp.getLocalPort() + "\n";
                }
                out.write(reply.getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            if (link == null)
                return;
            byte[] h = new byte[4];
            while (link.isOpen()) {
                in.readFully(h);
                byte[] p = new byte[(h[1] & 0xFF) | (h[2] & 0xFF) << 8 | (h[3] & 0xFF) << 16];
                in.readFully(p);
                handle(link, h[0] & 0xFF, p);
            }
        } catch (IOException | RuntimeException e) {
            if (e instanceof RuntimeException)
                e.printStackTrace();
        } finally {
            if (link != null) {
                link.close();
                link.device.links.remove(link);
            }
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0 || sb.length() > 256)
                throw new IOException("no hello");
            sb.append((char)c);
        }
        return sb.toString();
    }

    private static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** java device.Robot [port] cid:pwd:name ... (pwd may be empty); prints the port. */
    public static void main(String[] args) throws Exception {
        Robot robot = new Robot();
        int port = DEFAULT_PORT;
        List<String> devs = new ArrayList<>();
        for (String a : args) {
            if (a.matches("\\d+"))
                port = Integer.parseInt(a);
            else
                devs.add(a);
        }
        for (String a : devs) {
            String[] f = a.split(":", 3);
            robot.add(f[0], f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : f[0]);
        }
        robot.start(port);
        System.out.println(robot.port());
        Thread.currentThread().join();
    }
}
