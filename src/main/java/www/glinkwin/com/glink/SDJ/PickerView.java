/*
 * Shows three rows of a circular list of numbers, each as two digits, and changes the selection
 * with vertical drags. onTouchEvent turns every full row height of drag into steps through data,
 * wrapping at both ends, and reports the selected value to the listener on lift. onDraw draws the
 * selected value large and black, with its wrapped neighbours smaller and grey.
 */
package www.glinkwin.com.glink.SDJ;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical number picker: the selected value in the middle, its neighbours above and below.
 * Dragging by one row height moves the selection by one; lifting the finger reports it.
 */
public class PickerView extends View {
    public interface onSelectListener {
        void onSelect(int text);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Held by reference, not copied. setSelected clamps against its current size, so set the data
     * first.
     */
    private List<Integer> data = new ArrayList<>();
    private int selected;
    private float lastY;
    private onSelectListener listener;

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<Integer> data) {
        this.data = data;
        invalidate();
    }

    /** Out-of-range values (the device may report -1) select the nearest end. */
    public void setSelected(int index) {
        // With empty data the upper bound is -1, and the result is 0.
        selected = Math.max(0, Math.min(index, data.size() - 1));
        invalidate();
    }

    public void setOnSelectListener(onSelectListener listener) {
        this.listener = listener;
    }

    private float rowHeight() {
        return getHeight() / 3f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging up gives a positive count. A 100-pixel view has rows of about 33.3, so
                // a 70-pixel drag up is 2 steps forward. Less than a row gives 0 and keeps lastY,
                // so slow drags add up.
                int rows = (int) ((lastY - event.getY()) / rowHeight());
                if (rows != 0 && !data.isEmpty()) {
                    // Adding the size before the second modulo keeps the index non-negative: with
                    // 5 values, selected 0 and rows -2 give ((-2 % 5) + 5) % 5 = 3.
                    selected = ((selected + rows) % data.size() + data.size()) % data.size();
                    lastY = event.getY();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (listener != null && !data.isEmpty())
                    listener.onSelect(data.get(selected));
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = rowHeight();
        for (int i = -1; i <= 1; i++) {
            if (data.isEmpty())
                break;
            // Same wrap as in onTouchEvent, so the row above the first value shows the last one.
            int value = data.get(((selected + i) % data.size() + data.size()) % data.size());
            paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            paint.setTextSize(i == 0 ? h * 0.7f : h * 0.45f);
            // Each baseline sits 0.7 of a row below that row's top.
            canvas.drawText(String.format("%02d", value), getWidth() / 2f, h * (i + 1) + h * 0.7f, paint);
        }
    }
}
