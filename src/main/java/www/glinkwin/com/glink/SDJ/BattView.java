package www.glinkwin.com.glink.SDJ;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A battery gauge filled to the given percentage, with the number beside it.
 */
public class BattView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int battery;

    public BattView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBattery(int battery) {
        this.battery = Math.min(battery, 100);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() / 2f, h = getHeight();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(1, 1, w, h - 1, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(battery > 20 ? Color.GREEN : Color.RED);
        canvas.drawRect(3, 3, 3 + (w - 6) * battery / 100f, h - 3, paint);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(h * 0.8f);
        // shrunk where the widest number, "100%", would not fit in the half beside the gauge
        paint.setTextSize(Math.min(h * 0.8f, h * 0.8f * (w - 4) / paint.measureText("100%")));
        canvas.drawText(battery + "%", w + 4, h * 0.8f, paint);
    }
}
