/*
 * Bare View subclass whose constructor accepts a width and height but passes only the context to
 * View.
 */
package www.glinkwin.com.glink.ui;

import android.content.Context;
import android.view.View;

public class SYWDrawProgress  extends View 
{ 
        public int view_w; 
        public int view_h; 
    public SYWDrawProgress(Context context,int w,int h)
    { 
            super(context); 
    } 
}
