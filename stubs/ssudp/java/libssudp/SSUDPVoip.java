package libssudp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the voice codec of the vendor's libssudp (natives of the app's ssudp.SSUDPVoip). The
 * codec is pass-through: voice is 8 kHz 16-bit LE mono PCM in datagrams [channel 0][12 header
 * bytes][pcm], sent from the link's UDP socket to the robot's UDP port.
 */
public class SSUDPVoip {
    private static final int HEADER = 13;
    private static final AtomicInteger nextHandle = new AtomicInteger(1);
    private static final Map<Integer, Integer> codecs = new ConcurrentHashMap<>();

    public static int ssudpVoipNewEncoder(int type) {
        int h = nextHandle.getAndIncrement();
        codecs.put(h, type);
        return h;
    }

    public static int ssudpVoipNewDecoder(int type) {
        return ssudpVoipNewEncoder(type);
    }

    public static int ssudpVoipFreeCodec(int codec) {
        return codecs.remove(codec) == null ? -1 : 0;
    }

    /** Sends max_lens samples; always 0, since -1 would stop the app's capture for good. */
    public static int ssudpVoipSend(int codec, int link, short[] pcm, int max_lens, int flag) {
        SSUDPClient.Link l = SSUDPClient.links.get(link);
        if (l == null) return 0;
        int n = Math.min(max_lens, pcm.length);
        ByteBuffer b = ByteBuffer.allocate(HEADER + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.position(HEADER);
        b.asShortBuffer().put(pcm, 0, n);
        b.clear();
        try {
            l.udp.send(b, l.robotUdp);
        } catch (IOException e) {
            // the link is going; the next connect makes a new one
        }
        return 0;
    }

    public static int ssudpVoipAecSend(int codec, int link, short[] pcm, int max_lens, int flag, int echo_lens) {
        return ssudpVoipSend(codec, link, pcm, max_lens, flag);
    }

    /** src[src_i..src_i+src_lens) is a whole datagram; returns the PCM byte count written to dest. */
    public static int ssudpVoipDecoderShort(int codec, byte[] src, int src_i, int src_lens, short[] dest) {
        int n = pcmLength(src, src_i, src_lens, dest.length * 2);
        if (n > 0) ByteBuffer.wrap(src, src_i + HEADER, n).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(dest, 0, n / 2);
        return n;
    }

    public static int ssudpVoipDecoder(int codec, byte[] src, int src_i, int src_lens, byte[] dest) {
        int n = pcmLength(src, src_i, src_lens, Math.min(dest.length, 1024));
        if (n > 0) System.arraycopy(src, src_i + HEADER, dest, 0, n);
        return n;
    }

    private static int pcmLength(byte[] src, int src_i, int src_lens, int room) {
        int n = Math.min(Math.min(src_lens, src.length - src_i) - HEADER, room) & ~1;
        return Math.max(n, 0);
    }
}
