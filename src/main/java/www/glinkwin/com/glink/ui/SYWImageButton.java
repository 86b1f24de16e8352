/*
 * ImageButton that draws a centered text label over its normal image. The setters only store the
 * text, color and size fraction, so a change shows on the next redraw.
 */
package www.glinkwin.com.glink.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class SYWImageButton extends ImageButton 
  {
  private String _text = "";
  private int _color = 0;
  private float _textsize = 0.0F;
  private float _fontper = 1.0F;

  public SYWImageButton(Context context, AttributeSet attrs) { super(context, attrs); }

  public void setText(String text)
  {
    this._text = text;
  }

  public void setColor(int color)
  {
    this._color = color;
  }

  public void setTextSizePercent(float percent)
  {
    this._fontper = percent;
  }

  public void setTextSize(float size)
  {
    this._textsize = size;
  }

  /**
   * The text size is the size fraction times the canvas width, and the baseline sits half that
   * size below the vertical center, so the text sits roughly centered. For example, a width of 200
   * with a fraction of 0.1 gives a size of 20 and a baseline at centerY + 10. The default color 0
   * is fully transparent.
   */
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    Paint paint = new Paint();
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setColor(this._color);
    paint.setTextSize(this._fontper * canvas.getWidth());

    int centerX = canvas.getWidth() / 2;
    float centerY = canvas.getHeight() / 2;
    float textSize = this._fontper * canvas.getWidth();

    canvas.drawText(this._text, centerX, textSize / 2.0F + centerY, paint);
  } 
}
