/*
 * Wraps a native decoder object whose handle, pobj, is created in the constructor and passed to
 * every native call until destroy frees it and sets it to zero. Each decode method loops over a
 * byte range, letting the native side consume data from pos and return a packed int. The low 24
 * bits of that int are the next position and the high byte is an event flag. On -1 the decoder is
 * reset at the current videow/videoh. A size-change event updates videow and videoh, which later
 * resets reuse. Decoded planes land either in the bitmap field or in the y/u/v_frame arrays.
 */
package www.glinkwin.com.glink.decoder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class FFmpeg {
    public int pobj = 0;
    public Bitmap bitmap;
    public int videow;
    public int videoh;
	/**
	 * Filled by the native YUV decoder in decoder2yuvframe; only the three-argument constructor
	 * allocates these arrays.
	 */
	public byte[] y_frame;
	public byte[] u_frame;
	public byte[] v_frame;
	
	public static final int MSG_PICTURE_OK = 1;

	static {
		// Must run before any native method is called, so it sits in the static initializer.
		System.loadLibrary("ssudp");
	}

	private native int ffmpegNew(int videow, int videoh);

	private native int ffmpegFree(int obj);

	private native int ffmpegReset(int obj, int videow, int videoh);

	private native int ffmpegDecoder(int obj, byte[] h264_frame,
			int pos, int size, Bitmap bitmap);
	
	private native int ffmpegDecoderFrameYUV(int obj, byte[] h264_frame,
			int pos, int size);
	
	private native int ffmpegDecoderYUV(int obj, byte[] h264_frame,
            int pos,int size,byte[] y, byte[] u, byte[] v);

	private native int ffmpegGetSize(int obj);
	
	private native int ffmpegGetYUV(int obj, byte[] y, byte[] u, byte[] v);

	public FFmpeg(int w, int h) {
		videow = w;
		videoh = h;
		pobj = this.ffmpegNew(videow, videoh);
	}
	
	public FFmpeg(int w, int h, boolean flag) {
		videow = w;
		videoh = h;

	    // Same handle creation as the two-argument constructor, but the plane arrays below are
	    // also allocated, which decoder2yuvframe needs.
	    pobj = this.ffmpegNew(videow, videoh);
	    
	    y_frame = new byte[1228800];
	    u_frame = new byte[307200];
	    v_frame = new byte[307200];
		}

	protected void finalize() {
		Log.i("ffmpeg", "destroy");
	}
	

	public int getYUVFrame(byte[] y, byte[] u, byte[] v){
		return this.ffmpegGetYUV(pobj, y, u, v);		
		}

	public void destroy() {
		if (pobj != 0)
		{
			// Zeroing pobj makes a second destroy call a no-op instead of freeing the handle
			// twice.
			this.ffmpegFree(pobj);
			pobj =0;
		}
	}

	
	/**
	 * Decodes buffer from 0 to size into the bitmap field and posts MSG_PICTURE_OK with arg1 =
	 * pobj for each finished picture; bitmap must already exist if a flag 2 or 3 event can arrive,
	 * because it is recycled there.
	 */
	public int decoder(byte[] h264_frame, int size, Handler msghand) {
		int flags;
		int got;

		for (int pos = 0; pos < size;) {
			got = this.ffmpegDecoder(pobj, h264_frame, pos,
					size, bitmap);
			if (got == -1)
			{
			    this.ffmpegReset(pobj,videow,videoh);
				return -1;
			}
			// Example: got = 0x01000400 gives pos = 0x400 and flags = 0x01000000, the
			// picture-ready case.
			pos = got & 0xffffff;
			flags = got & 0xff000000;
			if (flags != 0)
				switch (flags) {
				case (0x01 << 24): // ok
					if (msghand != null) {
						Message msg = msghand.obtainMessage();
						msg.what = MSG_PICTURE_OK;
						msg.arg1 = pobj;
						msghand.sendMessage(msg);
					}
					break;
				case (0x02 << 24): // size change
					bitmap.recycle();
					// The native size packs width in the high 16 bits and height in the low 16
					// bits, e.g. 0x028001E0 becomes 640 by 480.
					videow = this.ffmpegGetSize(pobj);
					videoh = (videow & 0xffff);
					videow = (videow >> 16);
					// The old bitmap was recycled just above, so a new one at the new size is
					// needed before the next native call writes into it.
					bitmap = Bitmap.createBitmap(videow, videoh,
							Bitmap.Config.ARGB_8888);
					break;
				case (0x03 << 24): // recreate bitmap at current size
					bitmap.recycle();
					bitmap = Bitmap.createBitmap(videow, videoh,
							Bitmap.Config.ARGB_8888);
					break;
				// An unknown flag is only logged; the loop still continues from the returned pos.
				default:
					Log.i("ffmpeg", "unknow error");
					break;
				}

		}
		return 0;
	}

	
	/**
	 * Returns as soon as one event is reported, encoding the resume position with the flag so the
	 * caller can continue from pos on the next call. It returns the plain pos when the range is
	 * consumed without an event. Unknown flags fall through and the loop continues.
	 */
	public int decoder2yuvframe(byte[] h264_frame, int pos, int size) {
		int flags;
		int got;

		for (; pos < size;) {
			got = this.ffmpegDecoderYUV(pobj, h264_frame, pos, size, y_frame,u_frame,v_frame);
			if (got == -1)
			{
				this.ffmpegReset(pobj,videow,videoh);
				return -1;
			}
			pos = got & 0xffffff;
			flags = got & 0xff000000;
			if (flags != 0)
				switch (flags) {
				case (0x01 << 24): // ok
				    return (pos|(0x01<<24));
				case (0x02 << 24): // size change
					// Only the size fields are updated here; the plane arrays are not reallocated.
					videow = this.ffmpegGetSize(pobj);
					videoh = (videow & 0xffff);
					videow = (videow >> 16);
					return (pos|(0x02<<24));
			}
		}
		return pos;
	}
	
	/**
	 * Same loop as decoder2yuvframe, but the native call keeps the decoded frame internally, and
	 * the caller fetches it with getYUVFrame.
	 */
	public int decoder(byte[] h264_frame, int pos, int size) {
		int flags;
		int got;

		for (; pos < size;) {
			got = this.ffmpegDecoderFrameYUV(pobj, h264_frame, pos, size);
			if (got == -1)
			{
				this.ffmpegReset(pobj,videow,videoh);
				return -1;
			}
			pos = got & 0xffffff;
			flags = got & 0xff000000;
			if (flags != 0)
				switch (flags) {
				case (0x01 << 24): // ok
				    return (pos|(0x01<<24));
				case (0x02 << 24): // size change
					videow = this.ffmpegGetSize(pobj);
					videoh = (videow & 0xffff);
					videow = (videow >> 16);
					return (pos|(0x02<<24));
				}

		}
		return pos;
	}
}
