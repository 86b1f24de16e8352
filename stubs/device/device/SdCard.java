package device;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stands in for the robot's SD card and the file service the app reaches through its SSUDPFtp. A
 * folder here stands for the robot's "/": "/mnt/sdmmc/usr/camvideo" is root/mnt/sdmmc/usr/camvideo;
 * any path under it is served, none outside it. Streams (payloads after the 4-byte header):
 * <ul>
 * <li>0x29 list {@code path\0}: one 0x2a per entry, ".." first, then the names in order
 * ({@code [int32 id][int32 isdir][u32 ctime s][int64 size][name\0]}), then an empty 0x2d;
 * 0x2b for no such path, 0x2c for a path that is not a folder.</li>
 * <li>0x30 download {@code [u8 0][int32 token][path\0]}: 0x31 replies {@code [u8 sub][int32 token]...}:
 * sub 4 with {@code int64 size} at 9, sub 2 with up to 1 KiB of data at 5, sub 1 when done, 0x40 when
 * the file cannot be read. 0x33 stops the download running on that link.</li>
 * <li>0x2e {@code "rm path\0"}: deletes the file (or empty folder); 0x2f, or 0x42 when it fails.</li>
 * <li>0x39 upload {@code [u8 opt][int32 token][path\0]}: 0x38 {@code [3][token]} asks for the data,
 * 0x3a {@code [0][token][data]} chunks, 0x3b {@code [0][token]} ends it, then 0x38 {@code [1][token]};
 * 0x38 {@code [0x40][token]} when the file cannot be written. 0x3c drops the upload.</li>
 * </ul>
 * A new card holds sample files: three 2 s clips in the app's AVI format (512-byte header, then
 * '00dc' chunks of {@code [u16 w][u16 h][I420]}) named {@code XXXXXXXX_01.avi} (8 hex digits of
 * their epoch time) with thumbnails {@code XXXXXXXX.jpg} in camvideo, two photos in camphoto, and
 * empty document, photo and video folders; and the alarm list (Alarms).
 */
public class SdCard {
    /** Epoch time of the newest sample clip; the others are 1 and 2 hours older. */
    public static final long FIRST = 1700000000L;
    private static final Map<Robot.Device, SdCard> cards = new ConcurrentHashMap<>();

    public final File root;
    private final Map<Robot.Link, Integer> downloads = new ConcurrentHashMap<>();
    private final Map<Robot.Link, Upload> uploads = new ConcurrentHashMap<>();

    private static class Upload {
        int token;
        OutputStream out;
        File file;
    }

    /** The card of a robot, made with its samples in a temporary folder on first use. */
    public static SdCard of(Robot.Device d) {
        return cards.computeIfAbsent(d, k -> {
            try {
                return new SdCard(Files.createTempDirectory("sd-" + k.cid).toFile());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** A card in root, with the sample files. */
    public SdCard(File root) throws IOException {
        this.root = root.getCanonicalFile();
        File usr = file("/mnt/sdmmc/usr");
        for (String s : new String[]{"camvideo", "camphoto", "document", "photo", "video"})
            new File(usr, s).mkdirs();
        for (int i = 0; i < 3; i++) {
            long t = FIRST - i * 3600L;
            String hex = String.format("%08X", t);
            clip(new File(usr, "camvideo/" + hex + "_01.avi"), 50, i, t);
            jpeg(new File(usr, "camvideo/" + hex + ".jpg"), 0x3050a0 + i * 0x302000, t);
            if (i < 2)
                jpeg(new File(usr, String.format("camphoto/%08X.jpg", t - 600)), 0xa05030 + i * 0x2030, t - 600);
        }
        Alarms.write(this);
    }

    /** The file that a robot path stands for; null when the path leads outside the card. */
    public File file(String path) {
        try {
            File f = new File(root, path).getCanonicalFile();
            return f.toPath().startsWith(root.toPath()) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** One FTP stream from the app (tags 0x29 to 0x3c). */
    public void handle(Robot robot, Robot.Link link, int tag, byte[] p) {
        switch (tag) {
            case 0x29:
                list(robot, link, file(text(p, 0)));
                break;
            case 0x2e: {
                String cmd = text(p, 0);
                File f = cmd.startsWith("rm ") ? file(cmd.substring(3)) : null;
                robot.send(link, f != null && f.delete() ? 0x2f : 0x42, new byte[0]);
                break;
            }
            case 0x30:
                if (p.length >= 6)
                    download(robot, link, le(p).getInt(1), file(text(p, 5)));
                break;
            case 0x33:
                downloads.remove(link);
                break;
            case 0x39:
                if (p.length >= 6)
                    upload(robot, link, le(p).getInt(1), file(text(p, 5)));
                break;
            case 0x3a:
            case 0x3b:
            case 0x3c:
                uploadData(robot, link, tag, p);
                break;
            default:
                break;
        }
    }

    private void list(Robot robot, Robot.Link link, File dir) {
        if (dir == null || !dir.exists()) {
            robot.send(link, 0x2b, new byte[0]);
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            robot.send(link, 0x2c, new byte[0]);
            return;
        }
        Arrays.sort(files);
        robot.send(link, 0x2a, entry(0, "..", true, dir.lastModified(), 0));
        for (int i = 0; i < files.length; i++)
            robot.send(link, 0x2a, entry(i + 1, files[i].getName(), files[i].isDirectory(),
                    files[i].lastModified(), files[i].isDirectory() ? 0 : files[i].length()));
        robot.send(link, 0x2d, new byte[0]);
    }

    private static byte[] entry(int id, String name, boolean dir, long mtime, long size) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        return le(ByteBuffer.allocate(21 + n.length)).putInt(id).putInt(dir ? 1 : 0)
                .putInt((int)(mtime / 1000)).putLong(size).put(n).array();
    }

    /** Sends the file on its own thread, so a 0x33 or a newer download stops it. */
    private void download(Robot robot, Robot.Link link, int token, File f) {
        downloads.put(link, token);
        Thread t = new Thread(() -> {
            byte[] data;
            try {
                data = Files.readAllBytes(f.toPath());
            } catch (IOException | RuntimeException e) {
                robot.send(link, 0x31, reply(0x40, token, 0));
                return;
            }
            robot.send(link, 0x31, le(ByteBuffer.wrap(reply(4, token, 12))).putLong(9, data.length).array());
            for (int off = 0; off < data.length; off += 1024) {
                if (!Integer.valueOf(token).equals(downloads.get(link)))
                    return;
                int n = Math.min(1024, data.length - off);
                byte[] b = reply(2, token, n);
                System.arraycopy(data, off, b, 5, n);
                if (!robot.send(link, 0x31, b))
                    return;
            }
            robot.send(link, 0x31, reply(1, token, 0));
            downloads.remove(link, token);
        }, "robot-ftp");
        t.setDaemon(true);
        t.start();
    }

    private void upload(Robot robot, Robot.Link link, int token, File f) {
        dropUpload(link);
        Upload u = new Upload();
        u.token = token;
        u.file = f;
        try {
            u.out = new FileOutputStream(f);
        } catch (IOException | RuntimeException e) {
            robot.send(link, 0x38, reply(0x40, token, 0));
            return;
        }
        uploads.put(link, u);
        robot.send(link, 0x38, reply(3, token, 0));
    }

    private void uploadData(Robot robot, Robot.Link link, int tag, byte[] p) {
        Upload u = uploads.get(link);
        if (tag == 0x3c) {
            dropUpload(link);
            return;
        }
        if (u == null || p.length < 5 || le(p).getInt(1) != u.token)
            return;
        try {
            if (tag == 0x3a) {
                u.out.write(p, 5, p.length - 5);
                return;
            }
            u.out.close();
            uploads.remove(link);
            robot.send(link, 0x38, reply(1, u.token, 0));
        } catch (IOException e) {
            dropUpload(link);
            robot.send(link, 0x38, reply(0x40, u.token, 0));
        }
    }

    /** Closes an unfinished upload and deletes what it wrote. */
    private void dropUpload(Robot.Link link) {
        Upload u = uploads.remove(link);
        if (u == null)
            return;
        try {
            u.out.close();
        } catch (IOException e) {
        }
        u.file.delete();
    }

    /** {@code [u8 sub][int32 token]} and extra zero bytes. */
    private static byte[] reply(int sub, int token, int extra) {
        return le(ByteBuffer.allocate(5 + extra)).put((byte)sub).putInt(token).array();
    }

    private static ByteBuffer le(byte[] p) {
        return le(ByteBuffer.wrap(p));
    }

    private static ByteBuffer le(ByteBuffer b) {
        return b.order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The NUL-terminated text at off. */
    private static String text(byte[] p, int off) {
        int end = off;
        while (end < p.length && p[end] != 0)
            end++;
        return new String(p, off, Math.max(0, end - off), StandardCharsets.UTF_8);
    }

    /** A clip of frames 32x24 pictures (25 a second), brightness moving with each frame. */
    static void clip(File f, int frames, int seed, long time) throws IOException {
        int w = 32, h = 24, n = w * h * 3 / 2;
        try (OutputStream o = new FileOutputStream(f)) {
            o.write(new byte[512]);
            for (int k = 0; k < frames; k++) {
                ByteBuffer b = le(ByteBuffer.allocate(12 + n)).put("00dc".getBytes(StandardCharsets.US_ASCII))
                        .putInt(4 + n).putShort((short)w).putShort((short)h);
                for (int i = 0; i < n; i++)
                    b.put((byte)(i < w * h ? (i % w) * 6 + k * 3 + seed * 50 : 128 + seed * 20));
                o.write(b.array());
            }
        }
        f.setLastModified(time * 1000);
    }

    /** A 64x48 JPEG shaded from rgb. */
    static void jpeg(File f, int rgb, long time) throws IOException {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 64; x++)
                img.setRGB(x, y, rgb + x + (y << 8));
        ImageIO.write(img, "jpg", f);
        f.setLastModified(time * 1000);
    }
}
