/*
 * Draws a 3x3 grid of dots sized to the view's smaller side and turns a touch gesture into a
 * string of dot numbers. onTouchEvent collects each distinct dot the finger passes near into path,
 * and on lift hands the joined digits to the listener. onDraw colours the dots in path and joins
 * them in touch order. verifyPassword compares a string with the stored pattern, and markError
 * turns the current path red until the next touch starts a new one.
 */
package www.glinkwin.com.glink.Login;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A 3x3 pattern lock. The drawn pattern is the string of the touched dots' numbers (0-8, row by
 * row); the stored pattern is USERINFO's "password".
 */
public class LocusPassWordView extends View {
    public interface OnCompleteListener {
        void onComplete(String password);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot numbers in the order first touched; the contains() check keeps each dot once, so a
     * pattern has at most 9 digits.
     */
    private final ArrayList<Integer> path = new ArrayList<>();
    private OnCompleteListener listener;
    private boolean error;

    public LocusPassWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.listener = listener;
    }

    public boolean verifyPassword(String password) {
        String stored = getContext().getSharedPreferences("USERINFO", Context.MODE_PRIVATE).getString("password", "");
        // An empty stored value never matches, so no pattern is accepted until one has been saved.
        return !stored.isEmpty() && stored.equals(password);
    }

    /** Shows the drawn pattern in red until the next touch. */
    public void markError() {
        error = true;
        invalidate();
    }

    private float cell() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private int dotAt(float x, float y) {
        float c = cell();
        int col = (int) (x / c), row = (int) (y / c);
        if (col < 0 || col > 2 || row < 0 || row > 2)
            return -1;
        float dx = x - (col + 0.5f) * c, dy = y - (row + 0.5f) * c;
        // A hit must lie within a third of a cell of the dot's centre, compared as squared
        // distances. With c = 90 that radius is 30: a touch at (60, 45) is 15 from dot 0's centre
        // (45, 45) and gives 0, while (80, 45) is 35 away and gives -1.
        return dx * dx + dy * dy < c * c / 9 ? row * 3 + col : -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // There is no break here, so a down event also runs the move case and records the dot
            // under the first touch.
            case MotionEvent.ACTION_DOWN:
                path.clear();
                error = false;
            case MotionEvent.ACTION_MOVE:
                int dot = dotAt(event.getX(), event.getY());
                if (dot >= 0 && !path.contains(dot))
                    path.add(dot);
                break;
            case MotionEvent.ACTION_UP:
                // A lift with no dot touched reports nothing.
                if (!path.isEmpty() && listener != null) {
                    StringBuilder sb = new StringBuilder();
                    for (int d : path)
                        sb.append(d);
                    listener.onComplete(sb.toString());
                }
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float c = cell();
        for (int i = 0; i < 9; i++) {
            // Untouched dots are grey. Touched ones use the same blue as AppConfig's title colour,
            // or red after markError.
            paint.setColor(path.contains(i) ? (error ? Color.RED : Color.parseColor("#2b6dd1")) : Color.GRAY);
            canvas.drawCircle((i % 3 + 0.5f) * c, (i / 3 + 0.5f) * c, c / 6, paint);
        }
        paint.setStrokeWidth(c / 20);
        for (int i = 1; i < path.size(); i++) {
            int a = path.get(i - 1), b = path.get(i);
            canvas.drawLine((a % 3 + 0.5f) * c, (a / 3 + 0.5f) * c, (b % 3 + 0.5f) * c, (b / 3 + 0.5f) * c, paint);
        }
    }
}
