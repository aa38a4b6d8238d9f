package de.norvatec.holocircularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.text.DecimalFormat;

/**
 * Progress bar subclass that draws a performance indicator label.
 */
public class PerformanceBar extends CircularProgressBar{
  private String label;
  private Paint fpsUnitPaintCache;
  private TextPaint labelPaint;

  public PerformanceBar(Context context, AttributeSet attrs){
    this(context, attrs, R2.AttrRes.circularProgressBarStyle);
  }

  public PerformanceBar(Context context, AttributeSet attrs, int defStyle){
    super(context, attrs, defStyle);
    unitText = "FPS";
    label = getResources().getString(R2.StringRes.inst_fps);
    labelPaint = new TextPaint(titlePaint);
    labelPaint.setFakeBoldText(true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getPercentText(){
    // Math.round returns a long, hence the cast; 59.5 shows as "60".
    return String.format("%d", (int) Math.round(this.currentVal));
  }

  @Override
  protected String getRearText(){
    return new DecimalFormat("##").format(getRearValue()) + "%";
  }


  @Override
  protected void drawFront(Canvas canvas){
    super.drawFront(canvas);

    // Draw let's say "/60".
    if(getGoToProgress() != 0.0f || getProgress() != 0.0f){
      // Same no-data test as drawFront, so the suffix is hidden while the placeholder shows.
      // Ascent is negative, so this offset moves the baseline down by half the glyph height.
      int yPos = (int) -(percentPaint.descent() + percentPaint.ascent()) / 2;
      // Placed relative to radius so it scales with the view.
      canvas.drawText("/60", radius*0.425f, radius*0.125f + yPos, getFpsUnitPaint());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void drawCenterLabel(Canvas canvas){
    // Translate for the center label
    canvas.save();
    canvas.translate(0, -radius/2);
    // The label wraps at 40% of the canvas width.
    new StaticLayout(label, labelPaint, (int) (canvas.getWidth() * 0.4f), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
        false).draw(canvas);
    // Restore the original transform matrix
    canvas.restore();
  }

  /*
   * gets a Paint object for the FPS unit text
   * uses unitPaint as a base then it adds alpha
   */
  private Paint getFpsUnitPaint(){
    // Built on first use from unitPaint as it is then. Later rebuilds of unitPaint do not reach
    // this cached copy.
    if(fpsUnitPaintCache == null){
      fpsUnitPaintCache = new Paint(unitPaint);
      fpsUnitPaintCache.setAlpha(180);
    }

    return fpsUnitPaintCache;
  }
}
