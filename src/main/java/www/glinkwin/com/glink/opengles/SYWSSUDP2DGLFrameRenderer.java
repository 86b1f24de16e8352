/*
 * Adapts GLSurfaceView callbacks to the static SSUDP2DGLES native renderer, which does all the
 * drawing. Frames are never copied here. DrawFrame receives the mDecoder handle given at
 * construction and reads the picture through it. update(y, u, v) only requests a render.
 * showEnable gates drawing, and SurfaceDestroy clears it before tearing the native surface down,
 * so a later onDrawFrame skips the native draw.
 */
package www.glinkwin.com.glink.opengles;

import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import www.glinkwin.com.glink.ssudp.SSUDP2DGLES;

public class SYWSSUDP2DGLFrameRenderer implements GLSurfaceView.Renderer{

	private ByteBuffer y,u,v;
	private GLSurfaceView mTargetSurface;
	
	private int mVideoWidth,mVideoHeight;
	private int mScreenWidth,mScreenHeight;
	
	/**
	 * Decoder handle passed unchanged to each DrawFrame call.
	 */
	private int mDecoder;

	public boolean showEnable;

	public SYWSSUDP2DGLFrameRenderer(GLSurfaceView surface,int decoder,int sw,int sh){
		mTargetSurface = surface;
		mScreenWidth = sw;
		mScreenHeight = sh;
		mDecoder = decoder;
		}
	
	public void setDrawMode(int draw_mode){
	}
	
	public void touchMoved(float dx,float dy){
		
	}
	
	public void setRotate(float rotate){
		
	}

	public void SurfaceDestroy(){
		showEnable = false;
		SSUDP2DGLES.SurfaceDestroy();		
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		SSUDP2DGLES.SurfaceCreated(0);
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		// The native side receives the surface size to set up its viewport.
		SSUDP2DGLES.SurfaceChanged(width, height);
		Log.e("2DGLRenderer","onSurfaceChanged w:"+width+" h:"+height);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
			if (this.showEnable)
			{
				SSUDP2DGLES.DrawFrame(mDecoder);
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
