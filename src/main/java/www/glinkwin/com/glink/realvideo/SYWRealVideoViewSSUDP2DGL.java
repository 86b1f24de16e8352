/*
 * Shows a live video stream from one SSUDPClient on an OpenGL ES 2 surface, with optional two-way
 * audio, recording to a file and JPEG snapshots. A stream listener copies video frames for this
 * client into frameBuffer, and a background decoder thread takes them out, records them and hands
 * them to FFmpeg. When a picture is ready, the thread posts to uiHandler, which turns on the
 * renderer's display flag. init must run first: it builds the buffer, audio, decoder and renderer,
 * registers the listeners, starts the remote stream and starts the decoder thread.
 * surfaceDestroyed sets isExit, which ends the decoder loop, stops the enqueue retry and tears
 * audio down.
 */
package www.glinkwin.com.glink.realvideo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import www.glinkwin.com.glink.AudioPlay.AudioPlay;
import www.glinkwin.com.glink.AudioRecord.SYWAudioRecord;
import www.glinkwin.com.glink.SYWMedia.SYWFrameBuffer;
import www.glinkwin.com.glink.SYWMedia.SYWMediaRecord;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.opengles.SYWSSUDP2DGLFrameRenderer;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.ssudp.SSUDPVoip;

public class SYWRealVideoViewSSUDP2DGL extends GLSurfaceView  {

    SurfaceHolder holder;
    private SSUDPClient mClient = null;
    private AudioPlay audioPlay;
    private SYWAudioRecord audioRecord;
    private int decoderFrameCnt;
    private int showFrameCnt;
    private boolean showVideo = false;
    private SSUDPVoip voip;
    private Rect mRectSrc;      //视频大小
    public int mScreenWidth;    //屏幕宽
    public int mScreenHeight;   //屏幕高
    /**
     * Shared by the decoder thread, the listener callbacks and the UI thread. It is only ever set
     * to true, in surfaceDestroyed, so a view cannot be restarted after that.
     */
    private volatile boolean isExit = false;
    /**
     * True while waiting for a key frame: ordinary frames are dropped until a key frame reaches
     * the decoder. It is set by init, startDecoder and any decoder error (-1), and cleared on the
     * decoder thread.
     */
    private Boolean findidr = null;
    private Rect mRectDes;
    private Handler mParentHandler = null;
    private boolean isPortrait = false;
    private boolean audioEnable = true;
    private byte[] pcmbuf = new byte[1024];
    /**
     * Reused for every audio packet as the PCM output of voip.Decoder, so each packet overwrites
     * the previous samples.
     */
    private short[] spcmbuf = new short[1024];
    private boolean isrecord = false;
    private SYWMediaRecord fileRecord = null;
    private long recordFrames;
    public Handler uiHandler;
    private Handler handler =null;
    /**
     * Queue between the stream listener (producer) and the decoder thread (consumer).
     */
    public SYWFrameBuffer frameBuffer;
	public static final int SHOW_3D_MODE = 25726978;
	public static final int SHOW_ORG_MODE = 25726979;
	public static final int TOUCH_MOVE = 25726980;
	RelativeLayout mLayout;
	FFmpeg mDecoder;
    private SYWSSUDP2DGLFrameRenderer glRender;

    public SYWRealVideoViewSSUDP2DGL(Context context, Handler h, SSUDPClient client, int screenW, int screenH) {
        super(context);
        this.mParentHandler = h;
        init(client, screenW, screenH);
    }
    public SYWRealVideoViewSSUDP2DGL(Context context, Handler h, SSUDPClient client, int screenW, int screenH,boolean isPortrait,boolean isAudio){
        super(context);
        this.mParentHandler = h;
        this.isPortrait = isPortrait;
        this.audioEnable = isAudio;
        init(client, screenW, screenH);
    }
    public void setHandler(Handler handler){
        this.mParentHandler = handler;
    }
    private void init(SSUDPClient client, int screenW, int screenH) {
        isrecord = false;
        fileRecord = null;
        decoderFrameCnt = 0;
        showFrameCnt = 0;
        showVideo = false;
        // Built before the listeners are registered, so an incoming frame never finds it missing.
        frameBuffer = new SYWFrameBuffer(200 * 1024, 10);

        // The recorder starts paused and only sends audio after enableMicrophone(true). Playback
        // starts at once.
        if(audioEnable) {
            voip = new SSUDPVoip(client);
            audioRecord = new SYWAudioRecord(8000);
            audioRecord.startVoip(voip);
            audioRecord.pause(true);
            audioPlay = AudioPlay.getSingleton(audioRecord);
            audioPlay.open(8000);
            audioPlay.setAec(SYWAudioRecord.mAec);
            audioPlay.play();

            // Routes voice-call audio to the speaker at its maximum volume.
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            int vol = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            am.setMode(AudioManager.MODE_NORMAL);
            am.setSpeakerphoneOn(true);
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, vol, 0);
        }
        // GLSurfaceView requires the client version to be set before setRenderer.
        setEGLContextClientVersion( 2 );
        mDecoder = new FFmpeg(1280,960);
		// The renderer gets the decoder's pobj and the same 1280x960 size, so both work on one
		// frame store.
		glRender = new SYWSSUDP2DGLFrameRenderer(this, mDecoder.pobj, screenW, screenH);
		glRender.update(1280, 960);
        setRenderer( glRender );
        this.mClient = client;

        this.mScreenWidth = screenW;
        this.mScreenHeight = screenH;
        holder = getHolder();
        holder.addCallback(this);
        findidr = true;

        // Created without a Looper argument, so it binds to the thread running the constructor.
        // Display changes from the decoder thread go through it.
        uiHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                message(msg);
                super.handleMessage(msg);
            }
        };

        handler = null;
        // Frames that arrive before startDecoder runs just wait in frameBuffer, because the
        // listeners are added before realVideoStart.
        SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
        SSUDPClientGroup.getInstance().addOnChannelRecvedListener(mOnChannelRecvedListener);

        mClient.realVideoStart();
        startDecoder();
    }

    private void message(Message msg) {
        switch (msg.what) {
			// Sent by decoderFrame each time the decoder reports a finished picture. After isExit,
			// the renderer is no longer re-enabled.
			case 0://DECODER_DISPLAY:
				if (!isExit) {
					glRender.showEnable = true;
					decoderFrameCnt++;
					showVideo = true;
				}
				break;

			default:
				break;
		}
	}

	public void touchMoved(float x, float y) {
		glRender.touchMoved(x, y);
	}
	
	public void setRotate(float rotate){
		glRender.setRotate(rotate);
	}

    /**
     * isrecord is cleared first so the decoder thread stops writing while fileRecord is swapped.
     * The previous file is closed only if it was still recording. The header is 512 zero bytes. On
     * a nonzero writeHeader result this returns false and isrecord stays false.
     */
    public boolean fileRecorder(String file) {
        recordFrames = 0;
        byte[] miscBuffer = new byte[512];
        boolean wasRecording = isrecord;
        isrecord = false;
        if (fileRecord != null && wasRecording) {
            fileRecord.Close();
        }
        fileRecord = new SYWMediaRecord(file);
        if (0 != fileRecord.writeHeader(miscBuffer, 0, miscBuffer.length)) {
            return false;
        }
        isrecord = true;

        return true;
    }

    public boolean fileRecorderClose() {
        isrecord = false;
        if (fileRecord != null) {
            fileRecord.Close();
        }

        return true;
    }
    public boolean isFileRecord(){
        return isrecord;
    }
    void delayms(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts 25 frames as one second with integer division, e.g. 260 recorded frames give 10.
     */
    public long getRecordTimes() {
        return recordFrames / 25;
    }

    private void startDecoder() {
        findidr = true;
        Thread t = new Thread()
        {
            public void run() {
                int type;
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                while(!isExit)
                {
                    //decoder and playback
                	SYWFrameBuffer.Frame e = frameBuffer.get();
					// When the queue is empty, the thread polls every 20 ms instead of blocking.
					if (e == null) {
						delayms(20);
						continue;
					}

					// TAGID_VIDEO_FRAME and TAGID_VIDEO fall through into the key-frame case once
					// findidr is false. Key frames are always decoded, and other types are ignored
					// but still freed.
					switch (e.type) {
					case SSUDPConst.TAGID_VIDEO_FRAME:
					case SSUDPConst.TAGID_VIDEO:
						// skip non-key frames until a key frame has been decoded
						if (findidr) {
							break;
						}
					case SSUDPConst.TAGID_VIDEO_KEYFRAME:
						// data_lens includes the 4-byte prefix kept by the listener (length+4), so
						// only the bytes after it are recorded. The record type is 3 for a key
						// frame, 4 for TAGID_VIDEO_FRAME and 0 for TAGID_VIDEO.
						if (e.data_lens > 0) {
							if (fileRecord != null && isrecord) {
								type = 0;
								switch (e.type) {
								case SSUDPConst.TAGID_VIDEO_KEYFRAME:
									type = 3;
									break;
								case SSUDPConst.TAGID_VIDEO_FRAME:
									type = 4;
									break;
								}
								// After a -1 write result the recorder is closed and set to null,
								// so later frames skip recording.
								if (-1 == fileRecord.writeFrame(e.buffer, 4, e.data_lens - 4, type)) {
									fileRecord.Close();
									fileRecord = null;
								} else {
									recordFrames++;
								}
							}
							findidr = false;
							decoderFrame(e.buffer, e.data_lens);
						}
						break;
					}
                   	// Runs for every frame taken from the queue, including ignored types, so each
                   	// slot is released.
                   	frameBuffer.free();
                }
			    // The decoder is destroyed by the thread that uses it, only after the loop has
			    // ended.
			    mDecoder.destroy();
            }
        };
        t.start();
    }

    public void enableMicrophone(boolean enable) {
        if(audioEnable) {
            if (enable) {
                // Syncs the token before unpausing, so the first captured audio goes out with the
                // current token.
                voip.syncVoipTokenid();
                audioRecord.pause(false);
            } else {
                audioRecord.pause(true);
            }
        }
    }

    public void enableVoice(boolean enable) {
        if(audioEnable) {
            voip.setRemoteAudioEnable(enable);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	glRender.showEnable = false;
        // Set before the listeners are removed, so a listener blocked in its enqueue retry loop
        // exits and new frames are ignored.
        isExit = true;
        SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
        SSUDPClientGroup.getInstance().removeOnChannelRecvedListener(mOnChannelRecvedListener);
        mClient.realVideoStop();
        if(audioEnable) {
            voip.setRemoteAudioEnable(false);
            audioRecord.destroy();
            audioPlay.destroy();
        }
        // Gives the decoder thread and callbacks 100 ms to see isExit before the renderer surface
        // is destroyed.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        glRender.SurfaceDestroy();
        super.surfaceDestroyed(holder);
    }

    /**
     * w and h are not used. The message carries the decoder's current size, with what=1, arg1 the
     * width and arg2 the height.
     */
    public void viewAdjust(int w, int h) {
        if (isExit){
            return;
        }

        if (mParentHandler != null) {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.arg1 = mDecoder.videow;
            msg.arg2 = mDecoder.videoh;
            mParentHandler.sendMessage(msg);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
        @Override
        public void OnStreamRecved(SSUDPClient client) {
            if (client != mClient) return;
            if (isExit) return;
            switch (client.stream.type) {
                case SSUDPConst.TAGID_VIDEO_KEYFRAME:
                case SSUDPConst.TAGID_VIDEO_FRAME:
                case SSUDPConst.TAGID_VIDEO:
                    // Requires length+4 to fit in the stream buffer, because each frame is queued
                    // with its 4-byte prefix.
                    if (client.stream.length>0 && client.stream.length <= client.stream.buffer.length - 4) {
                        // If the queue is full, the callback thread waits in 20 ms steps until the
                        // frame is accepted or the view exits.
                        while(!isExit && !frameBuffer.in(client.stream.buffer, 0, client.stream.length+4, 0L, client.stream.type)) {
                        	SYWRealVideoViewSSUDP2DGL.this.delayms(20);
                        }
                    }
                    break;
                case SSUDPConst.TAGID_TRANSMIT:
                    // Passes the payload after the 4-byte prefix to the parent as "DOOR_READ" with
                    // what=0. A zero-length payload gives an empty array.
                    if (mParentHandler != null && client.stream.length >= 0
                            && client.stream.length <= client.stream.buffer.length - 4) {
                        byte[] door = new byte[client.stream.length];
                        System.arraycopy(client.stream.buffer, 4, door, 0, client.stream.length);
                        Message msg = Message.obtain();
                        msg.what = 0;
                        Bundle d = new Bundle();
                        d.putByteArray("DOOR_READ", door);
                        msg.setData(d);
                        mParentHandler.sendMessage(msg);
                    }
                    break;
            }
        }
    };
    private SSUDPClientGroup.OnChannelRecvedListener mOnChannelRecvedListener = new SSUDPClientGroup.OnChannelRecvedListener() {
        @Override
        public void OnChannelRecved(SSUDPClient client) {
            if (client != mClient) return;
            //audio process
            if (client.packet.channel == 0) {
            	if (audioEnable) {
			        int mPcmSize = voip.Decoder(client.packet.buffer, client.packet.length, spcmbuf);
					if (mPcmSize > 0) {
						audioPlay.sendAudio(spcmbuf, mPcmSize);
					}
				}
            }
        }
    };

    /**
     * Makes the first decoded picture trigger one viewAdjust, even if no size-change flag came
     * first.
     */
    private boolean firstAdj = false;
    /**
     * Calls the decoder repeatedly from offset 4, skipping the prefix. Each result holds flags in
     * its top byte and the next offset in its low 24 bits. For example, 0x01000123 means a picture
     * is ready and decoding continues at offset 291. The loop ends when the offset equals len, or
     * on -1, which forces a wait for the next key frame.
     */
    private int decoderFrame(byte[] data, int len) {
        int index = 4;
        int ret = 0;
        while (1 == 1) {
            if (index == len) {
                break;
            }
            ret = mDecoder.decoder(data, index, len);
			if (ret == -1) {
				findidr = true;
                break;
			}
			// A top byte of 0x02 reports a size change, so the parent is sent the new video size.
			if (((ret & 0xff000000) == 0x02000000)) {
                viewAdjust(mDecoder.videow, mDecoder.videoh);
            }
			if (((ret & 0xff000000) == 0x01000000)) {
				if (firstAdj == false) {
					firstAdj = true;
					viewAdjust(mDecoder.videow, mDecoder.videoh);
				}
                if (uiHandler != null) {
					uiHandler.sendEmptyMessage(0);
                }
			}
			index = (ret & 0xffffff);
		}
		return 0;
	}

    /**
     * Builds an NV21 image: the Y plane followed by interleaved V,U bytes. For 1280x960, ySize is
     * 1,228,800 and tmpbuf holds 1,843,200 bytes.
     */
    public void SaveImage(String path) {
		// Uses the decoder's current size, so the snapshot matches the last decoded frame.
		int ySize = mDecoder.videow * mDecoder.videoh;
    	byte []ybuf = new byte[ySize];
    	byte []ubuf = new byte[ySize/2];
    	byte []vbuf = new byte[ySize/2];
    	// A result of 0 from getYUVFrame means no frame, and no file is written.
    	if (mDecoder.getYUVFrame(ybuf, ubuf, vbuf) == 0) {
    		return;
    	}
    	byte[] tmpbuf = new byte[ySize + ySize / 2];
    	System.arraycopy(ybuf, 0, tmpbuf, 0, ySize);
    	int offset2 = ySize;
    	int offset3 = 0;
		// Steps i by 2, so there are ySize/4 iterations. Each one writes one V and one U byte,
		// filling ySize/2 bytes.
		for (int i = 0; i < ySize / 2; i += 2) {
			tmpbuf[offset2 + 0] = vbuf[offset3];
			tmpbuf[offset2 + 1] = ubuf[offset3];
			offset2 += 2;
			offset3++;
		}
    	// A null strides argument means packed rows of exactly videow bytes.
    	YuvImage yuvimage = new YuvImage(tmpbuf, ImageFormat.NV21, mDecoder.videow, mDecoder.videoh, null);
		Rect r = new Rect(0, 0, mDecoder.videow, mDecoder.videoh);// WRITE ROI
		try {
			File file = new File(path);
			file.createNewFile();
			FileOutputStream outstr;
			outstr = new FileOutputStream(file);
			// Encodes the whole frame at quality 100. An IOException is ignored, which can leave
			// an empty or partial file.
			yuvimage.compressToJpeg(r, 100, outstr);
			outstr.close();
		} catch (IOException e) {
		}
    }
}
