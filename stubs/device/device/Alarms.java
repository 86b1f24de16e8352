package device;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the robot's alarm recorder (the app's PushMessageList and SYWMedia.SYWNetMedia).
 * A new card (SdCard) gets /mnt/sdmmc/rtmsg/rtmsg.lst: 368-byte records {@code [int32 LE file_date]
 * [int32 LE date][int32 LE type][text 256][image name 24][video name 64][12 unused]}, strings
 * zero-padded. Two alarms come one second into the newest sample clips (file_date = the clip's
 * time), each with a camphoto photo as thumbnail; one has neither photo nor clip. Playback: 0x1a
 * {@code [int32 LE file_date][int32 LE date][int32 LE frames]} plays camvideo/XXXXXXXX_01.avi
 * (file_date in hex) from second date - file_date at 25 frames a second: each chunk's payload as
 * 0x0e (the first) or 0x0f, at most frames of them, then 0x1c; no such clip gives 0x1c at once.
 * 0x1c from the app stops it.
 */
final class Alarms {
    static final int RECORD = 368;
    private static final Map<Robot.Link, Thread> playing = new ConcurrentHashMap<>();

    static void write(SdCard card) throws IOException {
        File f = card.file("/mnt/sdmmc/rtmsg/rtmsg.lst");
        f.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(f)) {
            for (int i = 0; i < 2; i++) {
                long t = SdCard.FIRST - i * 3600L;
                o.write(record(t, t + 1, 1, i == 0 ? "Motion detected" : "Sound detected",
                        String.format("%08X.jpg", t - 600), String.format("%08X_01.avi", t)));
            }
            o.write(record(0, SdCard.FIRST - 9000, 2, "Low battery", "", ""));
        }
    }

    private static byte[] record(long fileDate, long date, int type, String text, String image, String video) {
        ByteBuffer b = ByteBuffer.allocate(RECORD).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt((int) fileDate).putInt((int) date).putInt(type);
        b.put(text.getBytes(StandardCharsets.UTF_8)).position(268);
        b.put(image.getBytes(StandardCharsets.US_ASCII)).position(292);
        b.put(video.getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }

    static void handle(Robot robot, Robot.Link link, int tag, byte[] p) {
        Thread old = playing.remove(link);
        if (old != null)
            old.interrupt();
        if (tag != 0x1a || p.length < 12)
            return;
        ByteBuffer q = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        int fileDate = q.getInt(0), skip = (q.getInt(4) - fileDate) * 25, frames = q.getInt(8);
        File clip = SdCard.of(link.device).file(String.format("/mnt/sdmmc/usr/camvideo/%08X_01.avi", fileDate));
        Thread t = new Thread(() -> {
            try {
                ByteBuffer c = ByteBuffer.wrap(Files.readAllBytes(clip.toPath())).order(ByteOrder.LITTLE_ENDIAN);
                for (int off = 512, k = 0, sent = 0; off + 8 <= c.limit() && sent < frames; k++) {
                    int n = c.getInt(off + 4);
                    if (k >= skip) {
                        byte[] frame = new byte[n];
                        System.arraycopy(c.array(), off + 8, frame, 0, n);
                        if (!robot.send(link, sent++ == 0 ? 0x0e : 0x0f, frame))
                            return;
                        Thread.sleep(40);
                    }
                    off += 8 + n;
                }
            } catch (InterruptedException e) {
                return; // stopped by the app
            } catch (IOException | RuntimeException e) {
                // no such clip: the playback ends with no frames
            }
            if (playing.remove(link, Thread.currentThread()))
                robot.send(link, 0x1c, new byte[0]);
        }, "robot-playback");
        t.setDaemon(true);
        playing.put(link, t);
        t.start();
    }
}
