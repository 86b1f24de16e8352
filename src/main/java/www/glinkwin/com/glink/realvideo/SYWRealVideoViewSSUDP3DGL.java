/*
 * Shows live video from one SSUDP client on an OpenGL ES 2 surface, with optional two-way audio.
 * The stream listener copies video packets into a shared frame buffer, and a background thread
 * drains it, decodes through FFmpeg and can also write frames to a media record file. Each decoded
 * picture posts message 0 to uiHandler, which switches on the renderer's display. Channel-0
 * packets are decoded and played as audio. The isExit flag, set in surfaceDestroyed, stops the
 * listeners and the decoder loop; the decoder loop then destroys mDecoder.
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
import www.glinkwin.com.glink.opengles.SYWSSUDP3DGLFrameRenderer;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.ssudp.SSUDPVoip;

public class SYWRealVideoViewSSUDP3DGL extends GLSurfaceView{
	public static final int SHOW_3D_MODE = 0x01889002;
	public static final int SHOW_ORG_MODE = 0x01889003;
	public static final int TOUCH_MOVE = 0x01889004;
	boolean			isExit = false;
	FFmpeg			mDecoder;
	RelativeLayout  mLayout;
	public  int		mScreenWidth;
	public  int		mScreenHeight;
	
	private SSUDPVoip				voip;
	private SYWAudioRecord			audioRecord;
	private AudioPlay				audioPlay;
	private byte[]					pcmbuf = new byte[1024];
	private short[]					spcmbuf = new short[1024];
	private SYWSSUDP3DGLFrameRenderer 	glRender;
	private Rect							mRectDes;
	private Rect							mRectSrc;
	private boolean 						isrecord = false;
	private SYWMediaRecord					fileRecord = null;
	private int								decoderFrameCnt;
	private int								showFrameCnt;
	private boolean							showVideo;

	/**
	 * The client group calls this for every client, so it acts only on packets from mClient.
	 */
	private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = 
			new SSUDPClientGroup.OnStreamRecvedListener(){
		@Override
		public void OnStreamRecved(SSUDPClient client) {
			if (client != mClient)
				return;
			if (isExit)
				return;
					
			switch (client.stream.type){
			case SSUDPConst.TAGID_TRANSMIT:
				if (mParentHandler != null) {
					byte[] doorData = new byte[19];
					// Copies at most 19 bytes, starting after the 4-byte header, and never reads
					// past the buffer; for a stream length of 30, copyLen = min(29, 19) = 19.
					// Bytes not copied stay zero.
					int copyLen = Math.min(client.stream.length - 1, doorData.length);
					copyLen = Math.min(copyLen, client.stream.buffer.length - 4);
					if (copyLen > 0)
						System.arraycopy(client.stream.buffer, 4, doorData, 0, copyLen);
					Message msg = Message.obtain();
					msg.what = 0;
					Bundle data = new Bundle();
					data.putByteArray("DOOR_READ", doorData);
					msg.setData(data);
					mParentHandler.sendMessage(msg);
				}
			break;			
			case SSUDPConst.TAGID_VIDEO_KEYFRAME:
			case SSUDPConst.TAGID_VIDEO_FRAME:
			case SSUDPConst.TAGID_VIDEO:
				if (client.stream.length > 0) {
					while (!isExit) {
						// The length passed includes the 4-byte header that decoderFrame later
						// skips. When the buffer is full, this retries every 20 ms and blocks the
						// listener's thread until a slot frees or isExit is set.
						if (frameBuffer.in(client.stream.buffer, 0,
										   client.stream.length + 4, 
										   0, client.stream.type) == true)
							break;
						delayms(20);
					}					
				}
			break;
		 default:
			 break;
			}
		}
	};
	  
	private SSUDPClientGroup.OnChannelRecvedListener mOnChannelRecvedListener = 
				new SSUDPClientGroup.OnChannelRecvedListener(){
		@Override
		public void OnChannelRecved(SSUDPClient client) {
			if (client != mClient)
				return;
			// Channel 0 carries voice; decoded samples go into the 1024-short spcmbuf and then to
			// the player.
			if (client.packet.channel == 0 && audioEnable == true) {
				int len;
				len = voip.Decoder(client.packet.buffer, 
						   client.packet.length, spcmbuf);
				if (len > 0)
					audioPlay.sendAudio(spcmbuf, len);
			}
		}
	};
	private boolean firstAdj = false;
	private boolean audioEnable = true;
	private boolean isPortrait;
	
	
	private Handler  mParentHandler;
	public void setHandler(Handler handler) {
		this.mParentHandler = handler;
	}
	
	public SYWRealVideoViewSSUDP3DGL(Context context, Handler handler, SSUDPClient client,
			int width, int height,
			boolean isPortrait, boolean audioEnable) {
		super(context);
		this.mParentHandler = handler;
		this.isPortrait = isPortrait;
		// The five-argument constructor leaves audioEnable at its initial true and isPortrait at
		// false.
		this.audioEnable = audioEnable;
		init(client, width, height);
	}
	
	public SYWRealVideoViewSSUDP3DGL(Context context, Handler handler, SSUDPClient client,
					 int width, int height) {
		super(context);
		this.mParentHandler = handler;
		init(client, width, height);
	}
	

	private void init(SSUDPClient client,int width, int height) {
		isrecord = false;
		fileRecord = null;
		decoderFrameCnt = 0;
		showFrameCnt = 0;
		showVideo = false;
		frameBuffer = new SYWFrameBuffer(200*1024, 10);

		if (audioEnable == true) {
			voip = new SSUDPVoip(client);
			audioRecord = new SYWAudioRecord(8000);
			audioRecord.startVoip(voip);
			// The microphone starts paused; enableMicrophone(true) resumes it.
			audioRecord.pause(true);
			audioPlay = AudioPlay.getSingleton(audioRecord);
			audioPlay.open(8000);
			audioPlay.setAec(audioRecord.mAec);
			audioPlay.play();
		
			AudioManager audioManager;
			audioManager = (AudioManager)(this.getContext().getSystemService(Context.AUDIO_SERVICE)); 	
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);
			audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max, 0);
		}
		// GLSurfaceView needs the client version set before setRenderer.
		setEGLContextClientVersion(2); 
		mDecoder = new FFmpeg(1280, 960);
		// The renderer gets the decoder's native handle and is sized to the decoder's 1280x960
		// before it is installed.
		glRender = new SYWSSUDP3DGLFrameRenderer(this, mDecoder.pobj, width, height);
		glRender.update(1280, 960);
		setRenderer(glRender); 
	
		mClient = client;		
		mScreenWidth  = width;
		mScreenHeight = height;
		holder = getHolder();
		holder.addCallback(this);
		findidr = true;
		
		// Created on the constructing thread's looper, so message() runs there even when the
		// decoder thread sends.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				message(msg);
				super.handleMessage(msg);
			}	
		};
		handler = null;
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
		SSUDPClientGroup.getInstance().addOnChannelRecvedListener(mOnChannelRecvedListener);
		// Streaming starts before the decoder thread, and frames are queued until that thread
		// drains them.
		mClient.realVideoStart();
		startDecoder();	
	}
	public 	Handler uiHandler;
	/**
	 * Case 0 comes from decoderFrame after each decoded picture; the mode messages switch the
	 * renderer between draw modes 1 and 0.
	 */
	private void message(Message msg) {
		switch (msg.what) {
		case 0:
			if (isExit == false) {
				glRender.showEnable = true;
				decoderFrameCnt++;
				showVideo = true;
			}
			break;
		case SHOW_3D_MODE:
			this.glRender.setDrawMode(1);
		break;
		case SHOW_ORG_MODE:
			this.glRender.setDrawMode(0);
		break;
		}
	}
	
	private 	Handler handler;
	SurfaceHolder holder;
	public void touchMoved(float x,float y) {
		glRender.touchMoved(x, y);
	}
	
	public void setRotate(float angle) {
		glRender.setRotate(angle);
	}
	
	/**
	 * isrecord is cleared first so the decoder thread stops writing while the recorder is swapped.
	 * The 512-byte header is written from a zeroed buffer. If writeHeader returns nonzero, the new
	 * recorder stays assigned but recording stays off.
	 */
	public boolean fileRecorder(String filename) {
		byte[] buf = new byte[512];
		boolean wasRecording = isrecord;
		isrecord = false;
		if (fileRecord != null && wasRecording == true)
			fileRecord.Close();
		fileRecord = new SYWMediaRecord(filename);
		if (0 != fileRecord.writeHeader(buf, 0, 512))
			return false;
		isrecord = true;
		return true;
	}
	
	public boolean fileRecorderClose() {
		isrecord = false;
		if (fileRecord != null)
			fileRecord.Close();
		return true;
	}
	
	public boolean isFileRecord() {
		return isrecord;
	}
	
	void delayms(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
	}
	
	public 	SYWFrameBuffer	frameBuffer;
	private Boolean 			findidr;
	private SSUDPClient			mClient;
	
	private void startDecoder() {
		findidr = true;
		new Thread() {
			@Override
			public void run() {
				// The thread is polled in 20 ms steps while the buffer is empty.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				while (isExit == false) {
					SYWFrameBuffer.Frame frame;
					frame = frameBuffer.get();
					if (frame == null) {
						
						delayms(20);
						continue;
					}
					// Non-key frames fall through into the keyframe branch once findidr is false.
					switch (frame.type) {
						case SSUDPConst.TAGID_VIDEO_FRAME:
						case SSUDPConst.TAGID_VIDEO:
							// skip until a type 14 frame has been decoded
							if (findidr)
								break;	
						case SSUDPConst.TAGID_VIDEO_KEYFRAME:
							if (frame.data_lens > 0) {
								if(fileRecord != null && isrecord == true) {
									int frametype = 0;
									// Frame types are recorded as 3 for a keyframe and 4 for a
									// plain frame; TAGID_VIDEO keeps 0.
									switch(frame.type) {
										case SSUDPConst.TAGID_VIDEO_KEYFRAME:
											frametype = 3;
											break;
										case SSUDPConst.TAGID_VIDEO_FRAME:
											frametype = 4;
											break;
									}
									// The 4-byte header is skipped. A write failure returns -1,
									// which closes and drops the recorder, while isrecord stays
									// true.
									if (-1 == fileRecord.writeFrame(frame.buffer, 4, frame.data_lens-4, frametype)) {
										fileRecord.Close();
										fileRecord = null;
									}
								}
								// Cleared before decoding; decoderFrame sets it back on a decode
								// error, so non-key frames are skipped again until the next
								// keyframe.
								findidr = false;
								decoderFrame(frame.buffer, frame.data_lens);
							}
							break;	
					}
					// Each slot is released only after it has been processed, whichever branch
					// ran.
					frameBuffer.free();
				}
				// The decoder is destroyed on this thread, after the loop sees isExit.
				mDecoder.destroy();	
			}
		}.start();
	}
	
	public void enableMicrophone(boolean enable) {
		if (audioEnable == false)
			return ;
		if (enable == true) {
			// The token is synced before capture resumes, so the first recorded audio goes out
			// with it.
			voip.syncVoipTokenid();
			audioRecord.pause(false);
		}
		else
			audioRecord.pause(true);
	}
	
	public void enableVoice(boolean enable) {
		if (audioEnable == false)
			return ;
		voip.setRemoteAudioEnable(enable);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Setting isExit first makes both listeners ignore new packets and ends the decoder loop
		// before the listeners are removed.
		glRender.showEnable = false;
		isExit = true;
		SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
		SSUDPClientGroup.getInstance().removeOnChannelRecvedListener(mOnChannelRecvedListener);
		mClient.realVideoStop();
		if (audioEnable == true) {
			voip.setRemoteAudioEnable(false);
			audioRecord.destroy();
			audioPlay.destroy();
		}
		
		// The decoder loop checks isExit only between frames and sleeps 20 ms when idle, so this
		// pause falls between setting the flag and destroying the renderer surface.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		glRender.SurfaceDestroy();
		super.surfaceDestroyed(holder);
	}
	
	public void viewAdjust(int width, int height) {
		if (isExit)
			return;
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	
	/**
	 * Decoding starts at offset 4, past the header, and loops while the returned offset differs
	 * from length, so one buffer can yield several pictures. For ret = 0x01000400, start becomes
	 * 1024 and the 0x01 high byte posts message 0. The method always returns 0.
	 */
	private int decoderFrame(byte[] yuv, int length) {
		int start = 4;
		int ret; 
		while (start != length) {
			ret = mDecoder.decoder(yuv, start, length);
			// A -1 aborts the rest of the buffer and sets findidr, so later non-key frames are
			// dropped until a keyframe arrives.
			if (ret == -1) {
				findidr = true;
				break;
			}
			// low 24 bits: next offset, high byte: result flags
			start = ret & 0x00ffffff;
			if ((ret&0xff000000) == 0x02000000) {
				;
			}
			else if ((ret&0xff000000) == 0x01000000) {
				if (firstAdj == false) {
					firstAdj = true;
				}
				if (uiHandler != null)
					uiHandler.sendEmptyMessage(0);
			}
		}
		return 0;
	}
	
	
	/**
	 * Converts the decoder's last planar YUV frame to NV21 and saves it as a JPEG at quality 100.
	 * For 640x480, ySize is 307200, each chroma plane holds 76800 bytes and nv21 holds 460800. If
	 * getYUVFrame returns 0, nothing is written.
	 */
	void SaveImage(String path) {
		int ySize = mDecoder.videoh*mDecoder.videow;
		byte[] y = new byte[ySize], u = new byte[ySize/4], v = new byte[ySize/4];
		if (mDecoder.getYUVFrame(y, u, v) == 0)
			return;
		byte[] nv21 = new byte[ySize+ySize/2];
		System.arraycopy(y, 0, nv21, 0, ySize);
		// NV21 stores chroma as interleaved pairs after the Y plane, V first then U.
		for (int i = ySize, j = 0; i < nv21.length; i+= 2,j++) {
			nv21[i+0] = v[j];
			nv21[i+1] = u[j];
		}
		YuvImage yuvimage = new YuvImage(nv21, ImageFormat.NV21, mDecoder.videow, mDecoder.videoh, null);
		
		Rect rct = new Rect(0, 0, mDecoder.videow, mDecoder.videoh);
		try {
			File file = new File(path);
			file.createNewFile();
			FileOutputStream filecon = new FileOutputStream(file);
			yuvimage.compressToJpeg(rct, 100, filecon);
			filecon.close();
		} catch (IOException e) {
		}
	}	
}
