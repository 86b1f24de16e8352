package device;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the robot's camera, microphone, speaker and pan/tilt motor (part of the robot
 * stand-in; Robot.handle and Robot.handleUdp call it). Per link: after 0x15 (start video) until 0x17
 * it sends a 64x48 I420 picture that changes over time about 11 times a second, as stream 0x0e
 * (the first and every 25th) or 0x0f with payload [u16 LE w][u16 LE h][Y][U][V]; after 0x19 (start
 * voice) until 0x1b it sends from its UDP socket every 30 ms a voice datagram [0][12 header
 * bytes][240 samples of a 400 Hz tone, 8 kHz 16-bit LE]. Voice datagrams from the app (channel 0)
 * are counted in Device.voiceIn; 0x1d [int32 LE para][motion] is kept in Device.motorPara/motorMotion.
 */
final class Camera implements Runnable {
    static final int W = 64, H = 48;
    private static final Map<Robot.Link, Camera> cams = new ConcurrentHashMap<>();
    private final Robot robot;
    private final Robot.Link link;
    private volatile boolean video, voice;

    private Camera(Robot robot, Robot.Link link) {
        this.robot = robot;
        this.link = link;
    }

    static void handle(Robot robot, Robot.Link link, int tag, byte[] p) {
        Robot.Device d = link.device;
        Camera c = cams.computeIfAbsent(link, l -> {
            Camera n = new Camera(robot, l);
            Thread t = new Thread(n, "robot-camera");
            t.setDaemon(true);
            t.start();
            return n;
        });
        switch (tag) {
            case 0x15:
            case 0x17:
                d.video = c.video = tag == 0x15;
                break;
            case 0x19:
            case 0x1b:
                d.voice = c.voice = tag == 0x19;
                break;
            case 0x1d:
                if (p.length >= 5) {
                    d.motorMotion = p[4];
                    d.motorPara = (p[0] & 0xff) | (p[1] & 0xff) << 8 | (p[2] & 0xff) << 16 | p[3] << 24;
                }
                break;
        }
    }

    static void received(Robot.Link link, byte[] buf, int len) {
        if (len > 13 && buf[0] == 0)
            link.device.voiceIn++;
    }

    @Override
    public void run() {
        int tick = 0, frames = 0;
        long tone = 0;
        while (link.isOpen()) {
            if (voice) {
                byte[] b = new byte[13 + 480];
                for (int i = 0; i < 240; i++, tone++) {
                    int s = (int) (8000 * Math.sin(2 * Math.PI * 400 * tone / 8000));
                    b[13 + 2 * i] = (byte) s;
                    b[14 + 2 * i] = (byte) (s >> 8);
                }
                try {
                    robot.udp.send(new DatagramPacket(b, b.length, link.udpPeer));
                } catch (IOException e) {
                    // the robot stopped
                }
            }
            if (video && tick % 3 == 0) {
                robot.send(link, frames % 25 == 0 ? 0x0e : 0x0f, picture(frames));
                frames++;
            }
            tick++;
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                break;
            }
        }
        cams.remove(link);
    }

    /** A diagonal grey ramp that moves by two pixels a frame, on a colour that drifts. */
    static byte[] picture(int n) {
        int ys = W * H, cs = (W / 2) * (H / 2);
        byte[] f = new byte[4 + ys + 2 * cs];
        f[0] = (byte) W;
        f[2] = (byte) H;
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                f[4 + y * W + x] = (byte) ((x + y + 2 * n) * 4);
        for (int i = 0; i < cs; i++) {
            f[4 + ys + i] = (byte) (128 + n);
            f[4 + ys + cs + i] = (byte) (128 - n);
        }
        return f;
    }
}
