/*
 * Renders YUV planes on a GLSurfaceView through a GLProgram. update(w, h) with a positive size
 * must come first: it creates the vertex buffers, records the video size and allocates the three
 * plane buffers once. update(y, u, v) then copies the planes under the object lock and requests a
 * render. onDrawFrame runs on the GL thread and, under the same lock and only while showEnable is
 * set, uploads the planes as textures and draws. The lock keeps a copy and an upload from
 * overlapping.
 */
package www.glinkwin.com.glink.opengles;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SYWGLFrameRenderer implements GLSurfaceView.Renderer {

	private GLProgram prog = new GLProgram(0);
	private ByteBuffer yBuffer, uBuffer, vBuffer;
	private GLSurfaceView mTargetSurface;
	
	private int mVideoWidth,mVideoHeight;
	private int mScreenWidth,mScreenHeight;

	public boolean showEnable;

	public SYWGLFrameRenderer(GLSurfaceView surface,int sw,int sh){
		mTargetSurface = surface;
		mScreenWidth = sw;
		mScreenHeight = sh;
		}
	

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		// Builds the shader program only once even if the surface is recreated.
		if (!prog.isProgramBuilt())
		{
			prog.buildProgram();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);

	}

	@Override
	public void onDrawFrame(GL10 unused) {
		synchronized (this) {
			if (this.showEnable)
			{
				if (yBuffer != null)
				{
					((Buffer) yBuffer).position(0);
					((Buffer) uBuffer).position(0);
					((Buffer) vBuffer).position(0);
					prog.buildTextures(yBuffer, uBuffer, vBuffer, mVideoWidth,mVideoHeight);
					GLES20.glClearColor(0, 0, 0, 1);
					GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
					prog.drawFrame();
				}
			}
		}
	}

	public void update(int w, int h) {

		 if(w > 0 && h > 0){ 

		 prog.createBuffers(GLProgram.squareVertices);
		 
		 mVideoWidth = w; 
         mVideoHeight = h; 
         
         synchronized (this) { 
                 // The plane buffers are allocated once at a fixed capacity and are not resized on
                 // later size changes.
                 if (yBuffer == null) { 
                 yBuffer = ByteBuffer.allocate(2073600); 
                 uBuffer = ByteBuffer.allocate(518400); 
                 vBuffer = ByteBuffer.allocate(518400); 
                 } 
         } 

		 } 
		
	}
	
	public void updateState(int state){
		
		}
	
	public void update(byte[] y,byte[] u,byte[] v){
		
		synchronized (this) {
			((Buffer) yBuffer).clear();
			((Buffer) uBuffer).clear();
			((Buffer) vBuffer).clear();
			// Throws BufferOverflowException if an array is larger than the buffer capacity, and
			// NullPointerException if update(w, h) never allocated the buffers.
			yBuffer.put(y,0,y.length);
			uBuffer.put(u,0,u.length);
			vBuffer.put(v,0,v.length);
		}
		
		// Called outside the lock so the render request does not wait on the GL thread.
		mTargetSurface.requestRender();
	}
}
