package de.norvatec.holocircularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.text.DecimalFormat;

/**
 * Progress bar subclass that draws a battery life indicator label.
 */
public class BatteryBar extends CircularProgressBar {
  private String label;
  private TextPaint labelPaint;

  /**
   * Delegates with the theme attribute that holds the default style.
   */
  public BatteryBar(Context context, AttributeSet attrs){
    this(context, attrs, R2.AttrRes.circularProgressBarStyle);
  }

  public BatteryBar(Context context, AttributeSet attrs, int defStyle){
    super(context, attrs, defStyle);
    // Set after super, which never reads these strings; they are read only while drawing.
    unitText = "Hrs";
    rearUnitText = "/hr";
    label = getResources().getString(R2.StringRes.inst_bat);
    // Copies titlePaint as built by super; a later updateTextPaints replaces titlePaint and this
    // copy keeps the old settings.
    labelPaint = new TextPaint(titlePaint);
    labelPaint.setFakeBoldText(true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void drawCenterLabel(Canvas canvas){
    // Translate for the center label
    canvas.save();
    canvas.translate(0, -radius/2);
    new StaticLayout(label, labelPaint, (int) (canvas.getWidth() * 0.4f), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
        false).draw(canvas);
    // Restore the original transform matrix
    canvas.restore();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getPercentText(){
    // Whole hours come from truncation; the fraction is scaled by 60, truncated, and padded to two
    // digits.
    int hrs = (int) this.currentVal;
    int mins = (int) ((this.currentVal - Math.floor(this.currentVal))*60);
    return String.format("%d:%02d", hrs, mins);
  }

  @Override
  protected String getRearText(){
    // "##" drops decimals using DecimalFormat's default half-even rounding, e.g. 42.5 gives "42%"
    // and 43.5 gives "44%".
    return new DecimalFormat("##").format(getRearValue()) + "%";
  }

}
