/*
 * Rotates a CircularProgressBar about the vertical axis through a pivot point, with the angle
 * interpolated linearly between two values and optional movement along the camera's z axis.
 * Halfway through, it toggles the bar's flipped flag once and notifies the bar's listener, so the
 * other face is painted while the bar is edge-on. setView must be called before the animation
 * runs.
 */
package de.norvatec.holocircularprogressbar;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
  private boolean hasFlipped;
  private final float fromDegrees;
  private final float toDegrees;
  private final float pivotX, pivotY;
  private final float depth;
  private Camera camera;
  private boolean reverse;
  private CircularProgressBar view;

  public FlipAnimation(float fromDegrees, float toDegrees,
                       float pivotX, float pivotY, float depth, boolean ret){
    this.fromDegrees = fromDegrees;
    this.toDegrees = toDegrees;

    this.pivotX = pivotX;
    this.pivotY = pivotY;

    this.depth = depth;
    this.reverse = ret;
    this.hasFlipped = false;
  }

  @Override
  public void initialize(int width, int height, int parentWidth,
                         int parentHeight){
    super.initialize(width, height, parentWidth, parentHeight);
    camera = new Camera();
  }

  @Override
  protected void applyTransformation(float interpolatedTime,
                                     Transformation transformation){

    final float fromDegrees = this.fromDegrees;
    // Going from 0 to 180 degrees, an interpolated time of 0.5 gives 90 degrees, with the bar
    // edge-on.
    float degrees = fromDegrees + (toDegrees - fromDegrees)
        * interpolatedTime;

    final float pivotX = this.pivotX;
    final float pivotY = this.pivotY;
    final Camera camera = this.camera;

    final Matrix matrix = transformation.getMatrix();

    camera.save();

    // With reverse, the depth grows from 0 to depth; otherwise it shrinks from depth to 0.
    if(reverse){
      camera.translate(0, 0, depth*interpolatedTime);
    } else{
      camera.translate(0, 0, depth*(1.0f - interpolatedTime));
    }
    camera.rotateY(degrees);
    camera.getMatrix(matrix);
    camera.restore();

    // Translating before and after makes the rotation turn about (pivotX, pivotY) instead of the
    // view origin.
    matrix.preTranslate(-pivotX, -pivotY);
    matrix.postTranslate(pivotX, pivotY);

    // The 0.499 threshold catches an interpolated time just under one half, and hasFlipped keeps
    // the toggle and the callback to once per animation object.
    if(!hasFlipped && interpolatedTime >= 0.499f){
      view.setFlipped(!view.isFlipped());
      view.getListener().onFlipMidway(view);
      view.invalidate();
      hasFlipped = true;
    }
  }

  public void setView(CircularProgressBar view){
    this.view = view;
  }
}
