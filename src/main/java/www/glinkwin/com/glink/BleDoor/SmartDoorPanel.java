/*
 * Lets a FrameLayout react to touches only on the opaque parts of its background image. On the
 * first press it caches the view size and the bitmap of the background's current state, and later
 * presses reuse them. Presses on opaque pixels are passed on to the normal FrameLayout touch
 * handling.
 */
package www.glinkwin.com.glink.BleDoor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SmartDoorPanel extends FrameLayout {
	/**
	 * The value -1 means the size has not been read yet. The size and the bitmap are filled on the
	 * first ACTION_DOWN and then kept.
	 */
	private int width = -1, height = -1;
	private Bitmap bitmap = null;
	
	public SmartDoorPanel(Context context) {
		super(context);
	}

	public SmartDoorPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartDoorPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// The touch point in view coordinates.
			int x = (int)event.getX();
			int y = (int)event.getY();
			// The background must be a StateListDrawable whose current state is a BitmapDrawable.
			// Otherwise the casts below throw.
			if (this.width == -1 || this.height == -1)
			{
				StateListDrawable sl = (StateListDrawable)SmartDoorPanel.this.getBackground();
				BitmapDrawable bitmapDrawable = (BitmapDrawable) sl.getCurrent();
				
				bitmap = bitmapDrawable.getBitmap();
	
				this.width = getWidth();
				this.height = getHeight();
			}
			if (bitmap == null)
				return false;
			// Touches on transparent pixels of the background are ignored; the point is scaled
			// from the view's size to the bitmap's.
			int pixel = bitmap.getPixel(x * bitmap.getWidth() / this.width,
					y * bitmap.getHeight() / this.height);
			if (pixel == 0x00000000)
				return false;
			
		// ACTION_DOWN has no break and falls through to here. An opaque press therefore reaches
		// super.onTouchEvent just like up and move events do.
		case MotionEvent.ACTION_UP:

		case MotionEvent.ACTION_MOVE:
			return super.onTouchEvent(event);
		}

		return super.onTouchEvent(event);
	}
}
