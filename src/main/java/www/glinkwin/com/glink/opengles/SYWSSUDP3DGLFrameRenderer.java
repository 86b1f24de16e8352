/*
 * Adapts GLSurfaceView callbacks to the static SSUDP3DGLES native renderer, passing the mDecoder
 * handle to DrawFrame on each frame. Draw mode, touch drags and rotation are forwarded unchanged
 * to native state that the next DrawFrame uses. update(y, u, v) copies no data and only requests a
 * render. showEnable gates drawing, and SurfaceDestroy clears it before native teardown so frames
 * drawn afterward do nothing.
 */
package www.glinkwin.com.glink.opengles;

import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import www.glinkwin.com.glink.ssudp.SSUDP3DGLES;

public class SYWSSUDP3DGLFrameRenderer implements GLSurfaceView.Renderer{

	private ByteBuffer y,u,v;
	private GLSurfaceView mTargetSurface;
	
	private int mVideoWidth,mVideoHeight;
	private int mScreenWidth,mScreenHeight;
	
	private int mDecoder;

	public boolean showEnable;

	public SYWSSUDP3DGLFrameRenderer(GLSurfaceView surface,int decoder,int sw,int sh){
		mTargetSurface = surface;
		mScreenWidth = sw;
		mScreenHeight = sh;
		mDecoder = decoder;
		}
	
	public void setDrawMode(int draw_mode){
		SSUDP3DGLES.SetDrawMode(draw_mode);
	}
	
	public void touchMoved(float dx,float dy){
		// The drag deltas are forwarded as given, without scaling by screen size.
		SSUDP3DGLES.touchMoved(dx, dy);
	}
	
	public void setRotate(float rotate){
		SSUDP3DGLES.SetRotate(rotate);
	}

	public void SurfaceDestroy(){
		showEnable = false;
		// showEnable is cleared first so that a draw call running after this line skips the
		// destroyed native surface.
		SSUDP3DGLES.SurfaceDestroy();		
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		SSUDP3DGLES.SurfaceCreated(0);
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		SSUDP3DGLES.SurfaceChanged(width, height);
		Log.e("onSurfaceChanged", "w:"+width+" h:"+height);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
			if (this.showEnable)
			{
				SSUDP3DGLES.DrawFrame(mDecoder);
			}
		
	}

	public void update(int w, int h) {
		
	}
	
	public void updateState(int state){
		
		}
	
	public void update(byte[] y,byte[] u,byte[] v){
		mTargetSurface.requestRender();
	}
}
