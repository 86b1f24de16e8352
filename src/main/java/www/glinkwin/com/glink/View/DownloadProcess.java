/*
 * Draws a light grey bar with a blue part as wide as the given percentage.
 */
package www.glinkwin.com.glink.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar that fills to the download's percentage.
 */
public class DownloadProcess extends View {
    private final Paint paint = new Paint();
    private int process;

    public DownloadProcess(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProcess(int percent) {
        process = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.parseColor("#2b6dd1"));
        // The fill width is width × percent / 100: 40 on a 300-pixel view fills 120 pixels. The
        // percent is used as given.
        canvas.drawRect(0, 0, getWidth() * process / 100f, getHeight(), paint);
    }
}
