/*
 * Decodes the video chunks of an AVI file and draws them through an OpenGL ES 2 renderer. The
 * constructor opens the file and counts its '00db'/'00dc' chunks. play() then starts a thread that
 * reads one chunk at a time into a shared buffer, feeds it to the FFmpeg decoder and paces output
 * to about 40 ms per chunk. Decoded planes reach the renderer through a handler on the
 * constructing thread, while state, new-frame and size messages go to the handler given by
 * setHandler. The file pointer, framePos and the chunk buffer are shared, so seeking must wait
 * until pause() has stopped the decode thread.
 */
package www.glinkwin.com.glink.AviFileVideo;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.opengles.SYWGLFrameRenderer;

public class SYWAviFileVideoView extends GLSurfaceView {
    /**
     * Codes sent to the setHandler handler; MSG_VIDEO_SIZE_CHANGE carries the fitted width and
     * height in arg1 and arg2.
     */
    public static final int MSG_PLAYING             = 1;
    public static final int MSG_PAUSE               = 2;
    public static final int MSG_STOP                = 3;
    public static final int MSG_ERR                 = 4;
    public static final int MSG_NEW_FRAME           = 5;
    public static final int MSG_VIDEO_SIZE_CHANGE   = 6;

    private Handler mHandler;

    public void setHandler(Handler hd) { this.mHandler = hd; }

    private SYWGLFrameRenderer glRender;
    SurfaceHolder holder;
    public int mScreenWidth, mScreenHeight;
    FFmpeg mDecoder;
    private Handler handler;
    private Rect mRectSrc, mRectDes;
    /**
     * Set by destroy() to end the decode loop, skip plane uploads and make viewAdjust return
     * early; the activity clears it in onResume.
     */
    boolean isExit = false;
    private boolean resetDecoder = true;
    private int video_w = 0;
    private int video_h = 0;
    boolean findKeyFrame = true;
    private RandomAccessFile fp = null;
    /**
     * Number of video chunks found by the constructor's scan, which is also the seek bar maximum;
     * framePos counts the video chunks read so far.
     */
    private int frameCnt = 0;
    private int framePos = 0;
    private boolean isDecodering = false;
    private boolean isPlaying = false;

    /**
     * Used only to convert frames to milliseconds; decoderFrame paces with a fixed 40 ms, which is
     * the same 25 frames per second.
     */
    private final int fps = 25;

    /**
     * Fits the decoder's frame to the screen by matching the video height to a landscape screen's
     * height, or the video width to a portrait screen's width. On a 1920x1080 screen a 1280x960
     * video scales by 1080/960 = 1.125 to 1440x1080; on 1080x1920 it scales by 1080/1280 to
     * 1080x810.
     */
    public void viewAdjust(int width, int height) {
        if (isExit) {return;}

        glRender.update(mDecoder.videow, mDecoder.videoh);
        mScreenWidth = width;
        mScreenHeight = height;

        // make the most of the screen size
        double screenSide=0, videoSide=0;
        if (width>height) {
            screenSide = height;
            videoSide = mDecoder.videoh;
        }
        else {
            screenSide = width;
            videoSide = mDecoder.videow;
        }
        double scale = screenSide / videoSide;
        int fitWidth = (int)(mDecoder.videow * scale);
        int fitHeight = (int)(mDecoder.videoh * scale);

        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = MSG_VIDEO_SIZE_CHANGE;
            msg.arg1 = fitWidth;
            msg.arg2 = fitHeight;
            mHandler.sendMessage(msg);
        }
    }

    public SYWAviFileVideoView(Context context, String fileName, DisplayMetrics dm) {
        super(context);

        fileInit(fileName);

        setEGLContextClientVersion(2);
        glRender = new SYWGLFrameRenderer(this, dm.widthPixels, dm.heightPixels);
        // The renderer and the decoder start at 1280x960. When the decoder reports a new size
        // through the 0x02000000 flag, decoderFrame calls viewAdjust again.
        glRender.update(1280, 960);
        setRenderer(glRender);

        mDecoder = new FFmpeg(1280, 960, true);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        mRectSrc = new Rect(0, 0, mDecoder.videow, mDecoder.videoh);
        mRectDes = new Rect();
        // mHandler is not set yet, so this call only updates the renderer size; the activity
        // repeats it after setHandler.
        viewAdjust(mScreenWidth, mScreenHeight);
        holder = getHolder();
        holder.addCallback(this);

        // Bound to the constructing thread, so message 0 from the decode thread makes that thread
        // copy the Y, U and V planes into the renderer while it holds the decoder's lock.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    if (isExit) {break;}
                    synchronized (mDecoder) {
                        glRender.update(mDecoder.y_frame, mDecoder.u_frame, mDecoder.v_frame);
                        glRender.showEnable = true;
                    }
                    break;
                default:
                    break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Only raises flags; the 300 ms sleep lets the decode thread, whose loop can sleep up to 40 ms
     * per chunk, see isExit and end. The file stays open, so play() can run again afterwards.
     */
    public void destroy() {
        glRender.showEnable = false;
        isExit = true;

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public class Stream {
        /**
         * One buffer reused by every read; it also caps a chunk at 1 MiB, since readStream rejects
         * larger sizes.
         */
        public byte[] buffer = new byte[1024*1024];
        public int length = 0;
        public byte type;

        private Stream() {}
    }

    private Stream stream = new Stream();

    /**
     * Any open or read failure leaves fp null, which makes play, pause and seekToFrame return -1;
     * the method itself always returns 0.
     */
    private int fileInit(String fileName) {
        try {
            fp = new RandomAccessFile(fileName, "r");
            countTotalFrames();
            // Puts the pointer at the first chunk for play(), even if the count stopped on an I/O
            // error before rewinding.
            fp.seek(512);
        } catch (FileNotFoundException e) {
            fp = null;
        } catch (IOException e) {
            fp = null;
        }
        return 0;
    }

    public int getTotalFrame() { return frameCnt; }

    public int countTotalFrames() {
        frameCnt = 0;
        // Only a -1 from readStream ends the scan; skipped chunks return 0 and the loop moves on.
        // framePos, which each read advanced, is reset to 0 together with the pointer.
        if (fp == null) return -1;
        try {
            fp.seek(512);// skip avi header
            while(true) {
                int len = readStream();
                if(len > 0) {
                    frameCnt ++;
                } else if(len == -1) {
                    framePos = 0;
                    if (fp != null) {fp.seek(512);} // skip avi header
                    break;
                }
            }
        } catch (IOException e) {
        }
        return frameCnt;
    }

    /**
     * Rewinds past the header and reads forward, counting video chunks, until pos of them have
     * been read, so the next read returns chunk pos+1. The body runs at least once, so pos 0 still
     * reads the first chunk. Returns -1 if the file ends first.
     */
    int seekToFrame(int pos) {
        findKeyFrame = true;
        if (fp == null) {return -1;}

        try {
            fp.seek(512);// skip avi header
        } catch (IOException e1) {}

        int frame = 0;
        do {
            int len = readStream();
            if(len > 0) {
                frame += 1;
            } else if(len == -1) {
                return -1;
            }
        } while (frame < pos);

        // Overwrites framePos, which readStream kept advancing during the scan from wherever it
        // stood before the seek.
        return (framePos = frame);
    }

    /**
     * Reads one chunk: an 8-byte header of four-character id and size, then the payload and, after
     * an odd size, the pad byte that keeps chunks on even offsets. Returns -1 on end of file, a
     * short read, a size outside 0 to 1 MiB or no file; 0 for a skipped
     * non-video chunk or an I/O error; otherwise the payload length of a '00db' or '00dc' chunk.
     */
    private int readStream() {
        byte [] frHeader = new byte[8];
        stream.length = 0;
        if (fp == null) {return -1;}

        try {
            if (frHeader.length != fp.read(frHeader)) {return -1;}
            int len = JCType.byte2int(frHeader, 4);// dwSize
            // A size beyond the buffer, or one that is negative as an int, is treated like the end
            // of the file and stops both the scans and playback.
            if (len < 0 || len > stream.buffer.length) {return -1;}

            if ((frHeader[0] != '0') || (frHeader[1] != '0') ||
                (frHeader[2] != 'd') || ((frHeader[3] != 'b') && (frHeader[3] != 'c'))
            ) {
                // Non-video chunks are skipped together with their pad byte: a size of 1001 skips
                // 1002 bytes.
                if (len != 0) { fp.skipBytes(len + (len & 1)); }
                return 0;
            }

            stream.length = len;

            if (len != fp.read(stream.buffer, 0, len)) {return -1;}
            if ((len & 1) != 0) { fp.skipBytes(1); }
            if (frHeader[3] == 'b') {
                stream.type = 2;
            } else {
                stream.type = 1;
            }

            framePos += 1;
            return len;
        } catch (IOException e) {
        }
        return 0;
    }

    public int getCurrentFramePos() { return framePos; }
    /**
     * Integer milliseconds at 25 fps: frame 37 gives 37000 / 25 = 1480 ms.
     */
    public int framePosToMs(int pos) { return ((1000 * pos) / fps); }
    public int getPlayTimeMs() {return ((1000 * framePos) / fps); }
    public int getTotalTimeMs() {return ((1000 * frameCnt) / fps); }

    void decoderInit() {
        video_w = 0;
        video_h = 0;
        findKeyFrame = true;
    }

    void resetDecoder() {
        resetDecoder = true;
    }

    private void sendmsg(int msgId) {
        if (mHandler != null) { mHandler.sendEmptyMessage(msgId); }
    }

    /**
     * Each call starts a new decode thread on the shared file, so a running one must be stopped
     * with pause() first. Both flags are set before the thread starts, so a pause() right after
     * play() waits for that thread.
     */
    int play() {
        if(fp == null) {
            return -1;
        }

        sendmsg(MSG_PLAYING);
        isDecodering = true;
        isPlaying = true;
        new Thread() {
            public void run() {

                // A skipped chunk leaves stream.length at 0; decoderFrame then decodes nothing but
                // still applies its pacing delay.
                while(!isExit && isPlaying) {
                    if (readStream() < 0) { isPlaying = false; break; }
                    decoderFrame ( stream.buffer, stream.length );
                }

                // Cleared before MSG_STOP so that a pause() waiting on this flag returns.
                isDecodering = false;
                sendmsg(MSG_STOP);
            }
        }.start();

        return 0;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Blocks the caller in 100 ms steps until the decode thread has finished its current chunk and
     * left the loop, or until destroy() sets isExit.
     */
    int pause() {
        isPlaying = false;
        if(fp == null) {return -1;}

        while ((isDecodering) && (!isExit)) { delayms(100); }
        sendmsg(MSG_PAUSE);
        return 0;
    }

    void decoderDeinit() {}

    /**
     * Feeds the chunk to the decoder from offset 0 until the decoder reports the whole length
     * consumed. Each return value packs a flag in the top byte and the next offset in the low 24
     * bits: 0x01 marks a finished picture and 0x02 a changed video size. A return of -1 abandons
     * the rest of the chunk.
     */
    private int decoderFrame(byte[] data, int len) {
        int offset = 0;
        while (offset != len) {
            int size = mDecoder.decoder2yuvframe(data, offset, len);
            if (size == -1) {
                findKeyFrame = true;
                break;
            }
            else if ((size & 0xFF000000) == 0x02000000) {
                viewAdjust(mScreenWidth, mScreenHeight);
            }
            else if ((size & 0xFF000000) == 0x01000000) {
                if (null != handler) {
                    // Message 0 goes to the view's own handler, which uploads the planes;
                    // MSG_NEW_FRAME lets the activity move the seek bar.
                    handler.sendEmptyMessage(0);
                    sendmsg(MSG_NEW_FRAME);
                }
            }

            // low 24 bits hold the next read position
            offset = size & 0x00FFFFFF;
        }

        // FPS
        long delta = 0;
        long currentTime = System.currentTimeMillis();
        // Keeps each chunk at 40 ms or more since the previous call: if 15 ms have passed, it
        // sleeps 25 ms. The first call sees a very large delta and does not sleep.
        delta = currentTime - this.currentTime;
        this.currentTime = currentTime;
        if(delta < 40) { delayms((int)(40-delta)); }

        return 0;
    }

    /**
     * Time in milliseconds of the previous pacing check in decoderFrame.
     */
    long currentTime = 0;

    class ViewThread implements Runnable {
        @Override
        public void run() {

        }
    }

    private void delayms(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
