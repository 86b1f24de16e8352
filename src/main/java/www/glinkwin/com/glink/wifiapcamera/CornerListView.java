/*
 * A ListView whose touch interception looks up the row under a press. The event then goes to
 * ListView's own interception, so scrolling and taps behave as in a plain list.
 */
package www.glinkwin.com.glink.wifiapcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class CornerListView extends ListView {

		public CornerListView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public CornerListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public CornerListView(Context context) {
			super(context);
		}

		/**
		 * The result is always ListView's own decision, computed after the position lookup.
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {

				// Find the item under the touch point
				int location = pointToPosition((int) ev.getX(), (int) ev.getY());
				if (location == INVALID_POSITION) {
				} else {

					location = location == 0 ? (this.getAdapter().getCount() - 1)
							: this.getAdapter().getCount() -1;
				}

			}
			return super.onInterceptTouchEvent(ev);
		}


	}
