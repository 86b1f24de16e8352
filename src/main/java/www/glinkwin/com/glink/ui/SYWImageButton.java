package www.glinkwin.com.glink.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton that draws a text label centred over its image.
 */
public class SYWImageButton extends ImageButton 
  {
  private String _text = "";
  private int _color = 0;
  private float _textsize = 0.0F;
  private float _fontper = 1.0F;

  public SYWImageButton(Context paramContext, AttributeSet paramAttributeSet) { super(paramContext, paramAttributeSet); }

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

  protected void onDraw(Canvas paramCanvas)
  {
    super.onDraw(paramCanvas);
    Paint localPaint = new Paint();
    localPaint.setTextAlign(Paint.Align.CENTER);
    localPaint.setColor(this._color);
    // Text size is a fraction of the canvas width. For example, 0.2 of 200 px gives 40 px. The
    // default of 1.0 makes it as tall as the button is wide.
    localPaint.setTextSize(this._fontper * paramCanvas.getWidth());

    String str = this._text;
    int i = paramCanvas.getWidth() / 2;
    float f1 = paramCanvas.getHeight() / 2;
    float f2 = this._fontper * paramCanvas.getWidth();

    // The baseline is moved down by half the text size so the text sits around the middle. For
    // example, height 100 and size 40 give a baseline of 70.
    paramCanvas.drawText(str, i, f2 / 2.0F + f1, localPaint);
  } 
}
