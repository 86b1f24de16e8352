package libssudp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import www.glinkwin.com.glink.ssudp.ClientConfig;

/**
 * Stands in for the link part of the vendor's libssudp (natives of the app's ssudp.SSUDPClient).
 * A link is a TCP connection to the robot stand-in at system property ssudp.device (host:port, read
 * at connect time) plus a UDP socket for voice. Hello line "SSUDP cid pwd udpPort\n", reply
 * "OK robotUdpPort\n", "PWD\n" or "OFFLINE\n"; after OK the app's framed bytes pass unchanged.
 * Events are 8 bytes, the same code as int32 LE twice: 1 linked, 7 password refused, 0 offline or
 * link dropped. Client and link handles are small ints from one counter, 0 is none.
 */
public class SSUDPClient {
    static final class Client {
        volatile String cid, pwd;
        volatile Link link;
        final BlockingQueue<Integer> events = new ArrayBlockingQueue<>(64);
    }

    static final class Link {
        final Client owner;
        final Socket tcp;
        final InputStream in;
        final OutputStream out;
        final DatagramChannel udp;
        final InetSocketAddress robotUdp;
        final long since = System.currentTimeMillis();
        final AtomicBoolean closed = new AtomicBoolean();

        Link(Client owner, Socket tcp, DatagramChannel udp, InetSocketAddress robotUdp) throws IOException {
            this.owner = owner;
            this.tcp = tcp;
            this.in = tcp.getInputStream();
            this.out = tcp.getOutputStream();
            this.udp = udp;
            this.robotUdp = robotUdp;
        }

        /** True for the call that closed it. */
        boolean close() {
            if (!closed.compareAndSet(false, true)) return false;
            if (owner.link == this) owner.link = null;
            quiet(tcp);
            quiet(udp);
            return true;
        }
    }

    private static final AtomicInteger nextHandle = new AtomicInteger(1);
    private static final Map<Integer, Client> clients = new ConcurrentHashMap<>();
    static final Map<Integer, Link> links = new ConcurrentHashMap<>();

    private static void quiet(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }

    /** The robot went away under a live link: close it and tell the event poller. */
    private static void lost(Link l) {
        if (l.close()) l.owner.events.offer(0);
    }

    private static Link live(int link) {
        Link l = links.get(link);
        return l == null || l.closed.get() ? null : l;
    }

    private static Link current(int gObj) {
        Client c = clients.get(gObj);
        return c == null ? null : c.link;
    }

    public static int ssudpNewClient(ClientConfig cfg) {
        Client c = new Client();
        c.cid = cfg.strcid;
        c.pwd = cfg.strpwd;
        int h = nextHandle.getAndIncrement();
        clients.put(h, c);
        return h;
    }

    public static int ssudpClientReConfig(int gObj, byte[] key, byte[] value) {
        Client c = clients.get(gObj);
        if (c == null) return -1;
        c.cid = new String(key, StandardCharsets.UTF_8);
        c.pwd = new String(value, StandardCharsets.UTF_8);
        return 0;
    }

    public static int ssudpSetRoute(int gObj, int ip, int gw, int mask) {
        return 0;
    }

    /** Blocks for at most a few seconds; returns the link handle or 0. A previous link is closed. */
    public static int ssudpConnect(int gObj) {
        Client c = clients.get(gObj);
        if (c == null) return 0;
        Link old = c.link;
        if (old != null) old.close();
        links.values().removeIf(x -> x.owner == c && x.closed.get());
        Socket s = new Socket();
        DatagramChannel u = null;
        try {
            String dev = System.getProperty("ssudp.device", "127.0.0.1:32100");
            int colon = dev.lastIndexOf(':');
            String host = dev.substring(0, colon);
            s.connect(new InetSocketAddress(host, Integer.parseInt(dev.substring(colon + 1))), 2000);
            s.setSoTimeout(3000);
            s.setTcpNoDelay(true);
            u = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
            u.configureBlocking(false);
            String pwd = c.pwd == null || c.pwd.isEmpty() ? "-" : c.pwd;
            int port = ((InetSocketAddress) u.getLocalAddress()).getPort();
            s.getOutputStream().write(("SSUDP " + c.cid + " " + pwd + " " + port + "\n").getBytes(StandardCharsets.US_ASCII));
            String reply = readLine(s.getInputStream());
            if (reply.startsWith("OK ")) {
                s.setSoTimeout(0);
                Link l = new Link(c, s, u, new InetSocketAddress(host, Integer.parseInt(reply.substring(3).trim())));
                int h = nextHandle.getAndIncrement();
                links.put(h, l);
                c.link = l;
                c.events.offer(1);
                return h;
            }
            c.events.offer(reply.equals("PWD") ? 7 : 0);
        } catch (IOException | RuntimeException e) {
            c.events.offer(0);
        }
        quiet(s);
        quiet(u);
        return 0;
    }

    /** One reply line, read byte by byte so that nothing after it is consumed. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) throw new IOException("no reply");
            sb.append((char) b);
        }
        return sb.toString().trim();
    }

    public static int ssudpDisconnect(int link) {
        Link l = links.remove(link);
        if (l == null) return -1;
        l.close();
        return 0;
    }

    /** Non-blocking: 8 when an event was written (buffer capacity given as the third argument), else 0. */
    public static int ssudpGetEvent(int gObj, byte[] ev, int capacity, int waitMs) {
        Client c = clients.get(gObj);
        if (c == null || Math.min(capacity, ev.length) < 8) return 0;
        Integer e = c.events.poll();
        if (e == null) return 0;
        ByteBuffer.wrap(ev).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(e).putInt(e);
        return 8;
    }

    public static int ssudpGetLinkMode(int handle) {
        return 0;
    }

    public static int ssudpGetLinkSts(int gObj) {
        Link l = current(gObj);
        return l != null && !l.closed.get() ? 9 : 0;
    }

    public static int ssudpGetLoginDate(int gObj) {
        Link l = current(gObj);
        return l == null ? 0 : (int) ((System.currentTimeMillis() - l.since) / 1000);
    }

    /** Non-blocking: copies one datagram of the current link into buf, returns its length or 0. */
    public static int ssudpUdpRecv(int gObj, byte[] buf, int capacity, int waitMs) {
        Link l = current(gObj);
        if (l == null) return 0;
        ByteBuffer b = ByteBuffer.wrap(buf, 0, Math.min(capacity, buf.length));
        try {
            return l.udp.receive(b) == null ? 0 : b.position();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Sends buf[0..maxLength) in one piece. A length beyond the array sends nothing and returns 0, so
     * the stream's framing stays intact (the app sends 4 bytes of an empty array in places).
     */
    public static int ssudpSend(int link, byte[] buf, int maxLength, int flag) {
        Link l = live(link);
        if (l == null) return -1;
        if (maxLength <= 0 || maxLength > buf.length) return 0;
        try {
            synchronized (l.out) {
                l.out.write(buf, 0, maxLength);
                l.out.flush();
            }
            return maxLength;
        } catch (IOException e) {
            lost(l);
            return -1;
        }
    }

    /** Blocks until at least one byte arrives; -1 once the link is closed or dropped. */
    public static int ssudpRecv(int link, byte[] buf, int offset, int maxLength, int lowat) {
        Link l = live(link);
        if (l == null) return -1;
        try {
            int n = l.in.read(buf, offset, Math.min(maxLength, buf.length - offset));
            if (n >= 0) return n;
        } catch (IOException e) {
            // closed by ssudpDisconnect, or the robot went away
        }
        lost(l);
        return -1;
    }

    public static int ssudpConnectReset(int gObj) {
        Client c = clients.get(gObj);
        if (c == null) return -1;
        Link l = c.link;
        if (l != null) lost(l);
        return 0;
    }

    public static int ssudpClose(int gObj) {
        Client c = clients.remove(gObj);
        if (c == null) return -1;
        Link l = c.link;
        if (l != null) l.close();
        links.values().removeIf(x -> x.owner == c);
        return 0;
    }

    public static int ssudpHelp() {
        return 0;
    }

    // No LAN discovery here.
    public static int ssudpDiscoverInit() {
        return -1;
    }

    public static int ssudpDiscoverFree(int s) {
        return -1;
    }

    public static int ssudpDiscoverTimeout(int s, int nSec) {
        return -1;
    }

    public static int ssudpDiscoverScan(int s, int port, int mask, int addr) {
        return -1;
    }

    public static int ssudpDiscoverResult(int s, byte[] cid, byte[] name, byte[] addr) {
        return -1;
    }
}
