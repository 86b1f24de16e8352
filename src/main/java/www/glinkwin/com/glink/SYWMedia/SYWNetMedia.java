/*
 * Downloads a clip from one device into an AVI file. downloadVideoFrames writes a blank 512-byte
 * header and sends the start-playback request. The stream listener, registered by resume(),
 * appends each video frame from that client and ends the download after the requested count or
 * when the device sends stop-playback. finish closes the file once, deletes it when nothing was
 * written or a step failed, and reports to handler. destroy unregisters the listener and, if a
 * download is still open, stops playback and reports failure.
 */
package www.glinkwin.com.glink.SYWMedia;

import android.os.Handler;

import java.io.File;

import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

/**
 * Fetches an alarm clip from the device into an AVI file: asks for playback of (file date, date),
 * records the video frames the device sends until it ends the playback or the frame count is
 * reached, then posts MSG_DOWNLOAD_OK (or MSG_DOWNLOAD_ERR) to handler.
 */
public class SYWNetMedia {
    public static final int MSG_DOWNLOAD_OK = 0x08000002;
    public static final int MSG_DOWNLOAD_ERR = 0x08000004;

    public Handler handler;
    private final SSUDPClient mClient;
    private SYWMediaRecord record;
    private String aviPath;
    private int frames;
    private int count;

    public SYWNetMedia(SSUDPClient client) {
        mClient = client;
    }

    public void resume() {
        SSUDPClientGroup.getInstance().addOnStreamRecvedListener(listener);
    }

    public void destroy() {
        SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(listener);
        if (record != null) {
            mClient.sendCommand(SSUDPConst.TAGID_CMD_STOP_PLAYBACK);
            finish(false);
        }
    }

    public void downloadVideoFrames(int fileDate, int date, int frames, String aviPath) {
        this.aviPath = aviPath;
        this.frames = frames;
        count = 0;
        record = new SYWMediaRecord(aviPath);
        // The request is three little-endian ints: fileDate, date and frame count.
        byte[] req = new byte[12];
        JCType.int2byte(fileDate, req, 0);
        JCType.int2byte(date, req, 4);
        JCType.int2byte(frames, req, 8);
        // A failed header write or a failed send ends the download at once with an error.
        if (record.writeHeader(new byte[512], 0, 512) != 0
                || mClient.sendPacket(SSUDPConst.TAGID_CMD_START_PLAYBACK, req, req.length) == -1)
            finish(false);
    }

    private synchronized void finish(boolean ok) {
        // record doubles as the running flag, so a second finish from the listener or destroy does
        // nothing.
        if (record == null)
            return;
        record.Close();
        record = null;
        // A download that ended without a single frame counts as failed, even when the device
        // stopped it normally.
        if (!ok || count == 0) {
            new File(aviPath).delete();
            ok = false;
        }
        if (handler != null)
            handler.sendEmptyMessage(ok ? MSG_DOWNLOAD_OK : MSG_DOWNLOAD_ERR);
    }

    private final SSUDPClientGroup.OnStreamRecvedListener listener = new SSUDPClientGroup.OnStreamRecvedListener() {
        @Override
        public void OnStreamRecved(SSUDPClient client) {
            SYWMediaRecord r = record; // destroy() may drop it meanwhile on the UI thread
            if (client != mClient || r == null)
                return;
            byte type = client.stream.type;
            if (type == SSUDPConst.TAGID_VIDEO_KEYFRAME || type == SSUDPConst.TAGID_VIDEO_FRAME) {
                // The payload starts at offset 4 of the stream buffer and is stream.length bytes
                // long. Key frames are written as type 3, other frames as 4.
                if (r.writeFrame(client.stream.buffer, 4, client.stream.length,
                        type == SSUDPConst.TAGID_VIDEO_KEYFRAME ? 3 : 4) == -1) {
                    finish(false);
                } else if (++count >= frames) {
                    client.sendCommand(SSUDPConst.TAGID_CMD_STOP_PLAYBACK);
                    finish(true);
                }
            } else if (type == SSUDPConst.TAGID_CMD_STOP_PLAYBACK) {
                finish(true);
            }
        }
    };
}
