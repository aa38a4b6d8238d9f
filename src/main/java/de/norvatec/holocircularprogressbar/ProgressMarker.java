/*
 * A serializable marker that holds a progress fraction and a color. Its Paint is transient, so it
 * is created on demand after deserialization, and getPaint reapplies the color and a fixed alpha
 * on each call.
 */
package de.norvatec.holocircularprogressbar;

import android.graphics.Paint;

import java.io.Serializable;

public class ProgressMarker implements Serializable{
  private float progress;
  private transient Paint paint;
  private int color;

  public float getProgress(){
    return progress;
  }

  public Paint getPaint(){
    if(paint == null){
      paint = new Paint();
    }
    paint.setColor(color);
    paint.setAlpha(190);
    return paint;
  }

  protected ProgressMarker withStrokeWidth(float strokeWidth){
    if(paint == null){
      paint = new Paint();
    }
    paint.setStrokeWidth(strokeWidth);
    return this;
  }

}
