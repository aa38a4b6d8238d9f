/*
 * Draws a two-sided gauge: a ring of 215 degrees starting at 145 degrees, filled in proportion to
 * progress, with text on a front face and a back face chosen by the flipped flag. Subclasses
 * supply the center label through drawCenterLabel and may override getPercentText and getRearText
 * to format the values that drawFront and drawBack print. A touch starts a FlipAnimation, which
 * toggles flipped near its midpoint and calls the listener; onDraw then mirrors the canvas and
 * paints the other face. onMeasure sets the radius, the arc bounds and the centre offsets that all
 * drawing relies on, and the update methods rebuild paints whenever a color or size field changes.
 */
package de.norvatec.holocircularprogressbar;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;

@SuppressWarnings("ALL")
public abstract class CircularProgressBar extends View implements View.OnTouchListener, Animation.AnimationListener {

  // ===========================================================
  // Constants
  // ===========================================================

  @SuppressWarnings("unused")
  private static final String TAG = "b";
  // ===========================================================
  // Fields
  // ===========================================================

  // Sizes (with defaults)
  private final int gravity;
  /**
   * Set in onMeasure to half the smaller measured side minus markerWidth; the arc, every text
   * position and the subclass labels are placed relative to it.
   */
  protected float radius;
  /**
   * These defaults are passed as fallbacks in the constructor when the matching XML attribute is
   * absent.
   */
  private float percentTextSize = 18;
  private String title = "progress";
  private String rearTitle = "rearprogress";
  // Will hold unit texts on front/back view
  protected String unitText= "%";
  protected String rearUnitText = "";
  /**
   * currentVal is what getPercentText formats on the front; speedoVal is only stored and returned
   * here.
   */
  protected double speedoVal, currentVal;
  /**
   * Drawn above the placeholder text on the front while both progress values are zero; null skips
   * it.
   */
  private Bitmap warningBitmap;
  private float titleTextSize = 42;
  /**
   * True until the constructor ends, so setProgress does not invalidate while the view is still
   * being set up.
   */
  private boolean initializing = true;

  // Paints
  private int progressColor, progressBackgroundColor;
  /**
   * Protected so subclasses can draw with them or copy them; updateTextPaints replaces these
   * objects, so a copy taken earlier keeps the settings it was copied with.
   */
  protected Paint percentPaint = new Paint(), titlePaint = new Paint(),
      ratingPaint = new Paint(), backgroundPaint = new Paint();
  private Paint progressPaint;
  protected Paint unitPaint = new Paint(), rearUnitPaint = new Paint();
  // Other
  private float wheelSize = 10;

  /**
   * Overwritten in the constructor with twice wheelSize; onMeasure subtracts it from the half size
   * so the stroke and the markers fit inside the view.
   */
  private float markerWidth = 20;

  /**
   * Square of side 2*radius centred on the origin; onDraw moves the origin to the circle centre
   * before drawing arcs into it.
   */
  private final RectF arcBounds = new RectF();
  /**
   * Fraction of the sweep to fill; setProgress wraps values of 1 and above and sets over100.
   */
  private float progress = .3f;

  private Paint markerPaint = new Paint();
  /**
   * The point (radius, 0) on the circle; drawMarkers rotates the canvas so that this point moves
   * to each marker's angle.
   */
  private float markerCenterX;
  private float markerCenterY;
  private float rotation = 0.0f;
  /**
   * Translation from the view corner to the circle centre, computed in onMeasure and also used as
   * the pivot of the flip.
   */
  private float offsetX;
  private float offsetY;
  private int insetX = 0;
  private int insetY = 0;
  private boolean markerVisible = false;
  /**
   * When set, onDraw skips the background track and draws the whole 215-degree sweep with the
   * progress paint.
   */
  private boolean over100 = false;

  private final RectF thumbBounds = new RectF();

  private boolean thumbVisible = true;
  private FlipAnimation animation = null;
  /**
   * Set to true in the constructor; while it is true, drawBack shows the title and center label
   * rather than the rear value.
   */
  private boolean reversed;
  /**
   * Which face is shown; FlipAnimation toggles it halfway through, and onDraw reads it both to
   * mirror the canvas and to pick the face.
   */
  private volatile boolean flipped;
  protected volatile boolean dataPresent;
  private double rearValue;
  private String ratingText;

  private ProgressBarListener listener;

  /**
   * Read together with progress: when both are zero, the front shows the placeholder instead of
   * the value.
   */
  protected volatile float goToProgress;
  /**
   * Drawn by drawMarkers and carried through the instance-state bundle under "marker_progress".
   */
  private ArrayList<ProgressMarker> markers;

  // ===========================================================
  // Constructors
  // ===========================================================

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public CircularProgressBar(final Context context, final AttributeSet attrs,
      final int defStyle){
    super(context, attrs, defStyle);

    // Attributes are resolved with defStyle as the default style attribute; the TypedArray is
    // recycled below after the last read.
    final TypedArray attributes = context.obtainStyledAttributes(attrs,
        R2.Styleable.HoloCircularProgressBar, defStyle, 0);

    setProgressColor(attributes.getColor(
        R2.Styleable.HoloCircularProgressBar_progress_color, Color.CYAN));
    setProgressBackgroundColor(attributes.getColor(
        R2.Styleable.HoloCircularProgressBar_progress_background_color,
        Color.MAGENTA));

    // Runs while initializing is still true, so no invalidate is requested yet.
    setProgress(attributes.getFloat(R2.Styleable.HoloCircularProgressBar_progress, 0));

    setWheelSize(attributes.getDimension(
        R2.Styleable.HoloCircularProgressBar_stroke_width, wheelSize));

    // Sizes are read as whole pixels, and the float defaults are truncated to int to serve as
    // fallbacks.
    setPercentTextSize((int) attributes.getDimensionPixelSize(
        R2.Styleable.HoloCircularProgressBar_percent_text_size,
        (int) percentTextSize));

    setTitleTextSize((int) attributes.getDimensionPixelSize(
        R2.Styleable.HoloCircularProgressBar_title_text_size,
        (int) titleTextSize));

    // An absent attribute yields null here, in which case the field defaults are kept.
    String titleText = attributes.getString(R2.Styleable.HoloCircularProgressBar_title_text);
    setTitle(titleText != null ? titleText : title);
    String rearTitleText = attributes.getString(R2.Styleable.HoloCircularProgressBar_rear_title_text);
    setRearTitle(rearTitleText != null ? rearTitleText : rearTitle);

    setThumbEnabled(attributes.getBoolean(
        R2.Styleable.HoloCircularProgressBar_thumb_visible, true));

    setMarkersEnabled(attributes.getBoolean(
        R2.Styleable.HoloCircularProgressBar_marker_visible, true));

    // Used later by computeInsets to place the circle inside any leftover space; the default is
    // centred.
    gravity = attributes.getInt(R2.Styleable.HoloCircularProgressBar_android_gravity,
        Gravity.CENTER);

    reversed = true;
    flipped = false;
    dataPresent = false;
    rearValue = 0.0;
    ratingText = "";
    goToProgress = 0.0f;
    markers = new ArrayList<>();

    attributes.recycle();

    // Derived once wheelSize is known, so a stroke_width of 10 gives a marker width of 20.
    markerWidth = wheelSize * 2;

    // Rebuilt here because setProgressColor and setProgressBackgroundColor ran before
    // setWheelSize, so their paints still carry the default stroke width.
    updateBackgroundPaint();
    updateMarkerWidths();
    updateProgressPaints();
    updateTextPaints();

    // Every touch on the view asks for a flip.
    this.setOnTouchListener(this);

    animating = false;
    pendingAnimationEnd = false;

    // From here on, setProgress requests a redraw.
    initializing = false;
  }

  public CircularProgressBar(final Context context, AttributeSet attrs){
    this(context, attrs, R2.AttrRes.circularProgressBarStyle);
  }

  // ===========================================================
  // Getter & Setter
  // ===========================================================

  public synchronized float getGoToProgress(){
    return goToProgress;
  }

  public float getProgress(){
    return this.progress;
  }

  public int getProgressColor(){
    return this.progressColor;
  }

  public void setMarkersEnabled(boolean markerVisible){
    this.markerVisible = markerVisible;
  }

  public void setProgress(float progress){
    float progressFloat = progress;
    // An unchanged value is skipped unless over100 is set, so repeating a value while over100
    // recomputes the wrap.
    if(progressFloat == this.progress && !this.over100){
      return;
    }

    // Exactly 1 keeps a full arc. Other values wrap with modulo: 1.25 becomes 0.25 with over100
    // set, and 2.0 becomes 0 with over100 set, which onDraw still shows as a full sweep.
    if(progress == 1f){
      this.over100 = false;
      progressFloat = 1f;
    } else{
      this.over100 = progress >= 1f;
      progressFloat = progress % 1f;
    }

    this.progress = progressFloat;
    if(!initializing){
      invalidate();
    }
  }

  public synchronized void setGoToProgress(float goToProgress){
    this.goToProgress = goToProgress;
  }

  public void setProgressBackgroundColor(int progressBackgroundColor){

    this.progressBackgroundColor = progressBackgroundColor;
    updateBackgroundPaint();
  }


  public void setProgressColor(int progressColor){

    this.progressColor = progressColor;
    updateProgressPaints();
  }

  public void setThumbEnabled(boolean thumbVisible){
    this.thumbVisible = thumbVisible;
  }

  protected abstract void drawCenterLabel(Canvas canvas);

  /**
   * Gets the central label based on the value of value of the currently
   * visible side.
   * @return the label
   */
  protected String getPercentText(){
    // Concatenates the raw double, so a currentVal of 42 gives "42.0%".
    return currentVal + "%";
  }

  protected String getRearText(){
    return "";
  }

  public void setPercentTextSize(float percentTextSize){
    this.percentTextSize = percentTextSize;
    updateTextPaints();
  }

  public void setTitle(String title){
    this.title = title;
  }

  public String getTitle(){
    return title;
  }

  public void setRearTitle(String title){
    this.rearTitle = title;
  }

  public String getRearTitle(){
    return rearTitle;
  }

  public void setTitleTextSize(float titleTextSize){
    this.titleTextSize = titleTextSize;
    updateTextPaints();
  }

  public boolean isReversed(){
    return reversed;
  }

  public void setReversed(boolean reversed){
    this.reversed = reversed;
  }

  public void setSpeedoVal(double vel){
    this.speedoVal = vel;
  }

  public double getSpeedoVal(){
    return speedoVal;
  }

  public void setCurrentVal(double currVal){
    this.currentVal = currVal;
  }

  public double getCurrentVal(){
    return this.currentVal;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event){
    // animateFlip ignores the call while a flip is already running; returning false leaves the
    // event to any other handlers.
    animateFlip();
    return false;
  }

  public synchronized boolean isFlipped(){
    return flipped;
  }

  public synchronized void setFlipped(boolean flipped){
    this.flipped = flipped;
  }

  public void setListener(ProgressBarListener listener){
    this.listener = listener;
  }

  public ProgressBarListener getListener(){
    return this.listener;
  }

  public void setRearValue(double rearValue){
    this.rearValue = rearValue;
  }

  public double getRearValue(){
    return this.rearValue;
  }

  /**
   * Runs a one-second rotation about the vertical axis through the circle centre. The flipped flag
   * itself changes inside FlipAnimation at the midpoint, and a listener must be set, since canFlip
   * is asked first.
   */
  public void animateFlip(){
    if(!animating && listener.canFlip()){
      float fromDegrees, toDegrees;
      // From 0 to 180 degrees while the front is showing, and from 180 back to 0 while the back is
      // showing.
      fromDegrees = isFlipped()? 180 : 0;
      toDegrees = isFlipped()? 0 : 180;
      float targetZ = 0;
      // create a new 3D rotation with the supplied parameter and transformation midpoint
      FlipAnimation animation = new FlipAnimation(fromDegrees, toDegrees, offsetX,
          offsetY, targetZ, false);

      // animation-related actions
      animation.setDuration(1000);
      // Fill after keeps the final rotation applied once the animation ends, which onDraw's
      // mirroring accounts for.
      animation.setFillEnabled(true);
      animation.setFillAfter(true);
      // The animation needs the view so it can toggle flipped and reach the listener at the
      // midpoint.
      animation.setView(this);
      animation.setAnimationListener(this);

      // run the animation
      this.startAnimation(animation);
    }
  }

  /**
   * Flips the bar once to show that it has a back; the listener hears onFlipEnd when it is done.
   */
  public void hintFlip(){
    if(!animating && listener.canFlip()){
      // Set before the flip starts so that onAnimationEnd reports this flip to the listener.
      pendingAnimationEnd = true;
      animateFlip();
    }
  }

  public boolean isAnimating(){
    return animating;
  }

  public void setRatingText(String ratingStr){
    ratingText = ratingStr;
  }

  public String getRatingText(){
    return ratingText;
  }

  /**
   * Both are written by the animation callbacks. animating blocks new flips, and
   * pendingAnimationEnd marks a flip that was started by hintFlip.
   */
  private volatile boolean animating;
  private volatile boolean pendingAnimationEnd;

  @Override
  public synchronized void onAnimationStart(Animation animation){
    animating = true;
  }

  @Override
  public synchronized void onAnimationEnd(Animation animation){
    animating = false;
    // Only flips started by hintFlip report onFlipEnd; the flag is cleared so that later touch
    // flips stay silent.
    if(pendingAnimationEnd){
      listener.onFlipEnd();
      pendingAnimationEnd = false;
    }
    this.invalidate();
  }

  @Override
  public void onAnimationRepeat(Animation animation){

  }

  protected void drawFront(Canvas canvas){
    int yPos;
    // The origin sits at the circle centre. Negating half of descent plus ascent centres the text
    // on y = 0; with an ascent of -14 and a descent of 4, yPos is 5.
    yPos = -(int) ((percentPaint.descent() + percentPaint.ascent()) / 2);
    int titleYPos = -(int) ((titlePaint.descent() + titlePaint.ascent()) / 2);
    // The unit label sits to the right of the value, at x = radius.
    canvas.drawText(unitText, radius, .25f*radius + 2*titleYPos, unitPaint);

    // If values are present, print their values.
    // Else, show the placeholder text.
    if((getGoToProgress() == 0.0f && getProgress() == 0.0f)){
      if(warningBitmap != null) {
        // Centred horizontally and lifted by its height divided by 1.2, so most of the bitmap sits
        // above the centre.
        canvas.drawBitmap(warningBitmap, -(warningBitmap.getWidth() / 2),
            -(warningBitmap.getHeight()/1.2f), null);
      }
      canvas.save();
      canvas.translate(0, titleYPos);
      // StaticLayout wraps the placeholder to 42.5% of the canvas width, building a fresh layout
      // and TextPaint on each draw.
      new StaticLayout(getResources().getString(R2.StringRes.insuff_data), new TextPaint(titlePaint),
          (int) (canvas.getWidth() * .425f), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
          false).draw(canvas);
      // Restore the original transform matrix
      canvas.restore();
    }
    // Otherwise, draw the center label.
    else {
      canvas.drawText(getPercentText(), 0, yPos, percentPaint);
    }

    // The title sits near the bottom of the ring, twice the title's half-height above the radius.
    canvas.drawText(getTitle(), 0, radius - 2*titleYPos, titlePaint);
  }

  protected void drawBack(Canvas canvas){
    // Get translational offsets
    int yPos = -(int) ((percentPaint.descent() + percentPaint.ascent()) / 2);
    int titleYPos = -(int) ((titlePaint.descent() + titlePaint.ascent()) / 2);
    // If no progress is present, show default title text
    if((getProgress() == 0 && getGoToProgress() == 0) || !isFlipped()
        || isReversed()){
      canvas.drawText(getTitle(), 0, radius - 2*titleYPos, titlePaint);
      drawCenterLabel(canvas);
    }
    // Otherwise, show rear progress
    else {
      canvas.drawText(getRearTitle(), 0, radius - 2*titleYPos, titlePaint);
      String unitText = rearUnitText;
      canvas.drawText(unitText, radius, .25f*radius + 2*titleYPos, unitPaint);
      canvas.drawText(getRearText(), 0, yPos, percentPaint);
      // The rating line sits between the centre and the rear title, at two thirds of the title's
      // height.
      canvas.drawText(getRatingText(), 0,
          (radius - 2*titleYPos)/1.5f, ratingPaint);
    }
  }

  @Override
  @SuppressLint("NewApi")
  protected void onDraw(Canvas canvas){
    // The scale grows as the radius shrinks relative to the canvas height: a radius of 40 on a
    // height of 100 gives (2 - 0.8) * 0.95 = 1.14. When flipped, the negative x scale about the
    // canvas centre cancels the mirror image left by the 180-degree rotation the flip animation
    // keeps.
    float scale = (float) (2 - (radius*2)/canvas.getHeight()) * .95f;
    canvas.scale(isFlipped() ? (-scale) : scale, scale,
        canvas.getWidth()/2.0f, canvas.getHeight()/2.0f);
    // Moves the origin to the circle centre; arcBounds and every text position are relative to it.
    canvas.translate(offsetX, offsetY);

    if(!isFlipped()){
      drawFront(canvas);
    } else{
      drawBack(canvas);
    }

    // 215 * progress, so a progress of 0.5 sweeps 107.5 degrees.
    float angle = getCurrentRotation();

    if(!over100){
      // The track runs clockwise from 145 degrees to 360; it is hidden when over100, because the
      // progress arc then covers the whole sweep.
      canvas.drawArc(arcBounds, 145, 215, false, backgroundPaint);
    }

    // Draw progress arc
    canvas.drawArc(arcBounds, 145, over100 ? 215 : angle, false,
        progressPaint);

    // Draw the markers
    if(markerVisible && markers.size() > 0){
      drawMarkers(canvas);
    }

  }

  protected void drawMarkers(Canvas canvas){
    int nextMarkerIndex = 0;
    for(ProgressMarker marker : markers){

      // The canvas rotation is the marker angle minus 90, which is progress*215 - 235 degrees
      // about the circle centre.
      float markerAngle = getMarkerAngle(marker);
      canvas.save();
      canvas.rotate(markerAngle - 90);
      // Each line is centred on the angle-0 point and spans 1.4 times markerWidth along x, which
      // after the rotation runs radially across the ring.
      canvas.drawLine(markerCenterX + markerWidth /2*1.4f, markerCenterY,
          markerCenterX - markerWidth /2*1.4f, markerCenterY, marker.getPaint());
      canvas.restore();
      // Widths are set after the line is drawn, so they take effect on the next frame; the first
      // marker whose progress the bar has not passed is widened to twice wheelSize.
      marker.withStrokeWidth(wheelSize / 2);
      if(getProgress() > marker.getProgress()){
        nextMarkerIndex++;
      }
    }
    if(nextMarkerIndex < markers.size()){
      markers.get(nextMarkerIndex).withStrokeWidth(wheelSize * 2);
    }
    invalidate();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec,
      final int heightMeasureSpec){
    int maxHeight, maxWidth;

    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    // EXACTLY takes the given size, AT_MOST is capped at 100 px, and UNSPECIFIED or any other mode
    // uses 100.
    switch(widthMode){
      case MeasureSpec.EXACTLY:
        maxWidth = widthSize;
        break;
      case MeasureSpec.AT_MOST:
        maxWidth = Math.min(100, widthSize);
        break;
      case MeasureSpec.UNSPECIFIED:
        maxWidth = 100;
        break;
      default:
        maxWidth = 100;
        break;
    }

    switch(heightMode){
      case MeasureSpec.EXACTLY:
        maxHeight = heightSize;
        break;
      case MeasureSpec.AT_MOST:
        maxHeight = Math.min(100, heightSize);
        break;
      case MeasureSpec.UNSPECIFIED:
        maxHeight = 100;
        break;
      default:
        maxHeight = 100;
        break;
    }

    setMeasuredDimension(maxWidth, maxHeight);

    // The circle fits the smaller side: for 300x200 the half size is 100, and with a markerWidth
    // of 20 the radius is 80.
    int min = Math.min(maxWidth, maxHeight);
    float halfSize = min * 0.5f;
    this.radius = halfSize - markerWidth;
    arcBounds.set(-radius, -radius, radius, radius);

    // The cosine and sine of 0 give the point (radius, 0).
    markerCenterX = (float) (radius * Math.cos(0));
    markerCenterY = (float) (radius * Math.sin(0));

    // The horizontal slack is the width minus the square; the vertical slack is about 8% of the
    // height, not the height minus the square.
    computeInsets(maxWidth - min, (int) (maxHeight - 0.92*maxHeight));
    // With centred gravity, a width of 300 and a slack of 100 give an insetX of 50 and an offsetX
    // of 150.
    offsetX = insetX + halfSize;
    offsetY = insetY + halfSize;
  }

  @Override
  protected void onRestoreInstanceState(final Parcelable state){
    // Only a Bundle is read as this view's own state; anything else goes straight to View.
    if(state instanceof Bundle){
      final Bundle bundle = (Bundle) state;

      this.setProgress(bundle.getFloat("progress"));

      //noinspection unchecked
      markers = ((ArrayList<ProgressMarker>) bundle.getSerializable("marker_progress"));

      int progressColor = bundle.getInt("progress_color");
      // Paints are rebuilt only when the saved color differs from the current one.
      if(progressColor != this.progressColor){
        this.progressColor = progressColor;
        updateProgressPaints();
      }

      int progressBgColor = bundle.getInt("progress_background_color");
      if(progressBgColor != this.progressBackgroundColor){
        this.progressBackgroundColor = progressBgColor;
        updateBackgroundPaint();
      }

      // The parent's state is nested under "saved_state" by onSaveInstanceState.
      super.onRestoreInstanceState(bundle.getParcelable("saved_state"));
      return;
    }

    super.onRestoreInstanceState(state);
  }

  @Override
  protected Parcelable onSaveInstanceState(){
    Bundle bundle = new Bundle();
    bundle.putParcelable("saved_state", super.onSaveInstanceState());
    // These keys must match the ones read in onRestoreInstanceState.
    bundle.putFloat("progress", this.progress);
    bundle.putSerializable("marker_progress", markers);
    bundle.putInt("progress_color", progressColor);
    bundle.putInt("progress_background_color", progressBackgroundColor);
    return bundle;
  }

  @SuppressLint("NewApi")
  private void computeInsets(final int dx, final int dy){
    int absoluteGravity = gravity;
    // Jellybean gets the layout direction
    if(Build.VERSION.SDK_INT >= 16){
      final int layoutDirection = getLayoutDirection();
      absoluteGravity = Gravity.getAbsoluteGravity(gravity, layoutDirection);
    }
    switch(absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK){
      case Gravity.LEFT:
        insetX = 0;
        break;
      case Gravity.RIGHT:
        insetX = dx;
        break;
      case Gravity.CENTER_HORIZONTAL:
      default:
        insetX = dx / 2;
        break;
    }
    switch(absoluteGravity & Gravity.VERTICAL_GRAVITY_MASK){
      case Gravity.TOP:
        insetY = 0;
        break;
      case Gravity.BOTTOM:
        insetY = dy;
        break;
      case Gravity.CENTER_VERTICAL:
      default:
        insetY = dy / 2;
        break;
    }
  }

  private float getCurrentRotation(){
    // 215 degrees is the whole sweep, so a progress of 0.4 gives 86 degrees.
    return 215 * progress;
  }

  private float getMarkerAngle(ProgressMarker marker){
    return marker.getProgress() * 215 - 145;
  }

  private void setWheelSize(float dimension){
    this.wheelSize = dimension;
  }

  private void updateBackgroundPaint(){
    // A new paint is made on each call, taking whatever wheelSize holds at that moment.
    backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    backgroundPaint.setColor(progressBackgroundColor);
    backgroundPaint.setStyle(Paint.Style.STROKE);
    backgroundPaint.setStrokeWidth(wheelSize);
    invalidate();
  }

  private void updateMarkerWidths(){
    // In the constructor the list is still new and empty, so the loop does nothing there.
    for(ProgressMarker marker : markers){
      marker.withStrokeWidth(wheelSize / 2);
    }

    invalidate();
  }

  private void updateProgressPaints(){
    this.progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    progressPaint.setColor(progressColor);
    // The stroke style makes drawArc paint a ring of width wheelSize instead of a filled wedge.
    progressPaint.setStyle(Paint.Style.STROKE);
    progressPaint.setStrokeWidth(wheelSize);
    this.markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    markerPaint.setColor(progressColor);
    markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    markerPaint.setStrokeWidth(wheelSize);
    invalidate();
  }

  private void updateTextPaints(){
    this.percentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Every text paint takes progressColor, so the color has to be set before the sizes are, as
    // the constructor does.
    percentPaint.setColor(progressColor);
    percentPaint.setTextAlign(Paint.Align.CENTER);
    percentPaint.setTextSize(percentTextSize);

    this.titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    titlePaint.setColor(progressColor);
    titlePaint.setTextAlign(Paint.Align.CENTER);
    titlePaint.setTextSize(titleTextSize);

    this.unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.rearUnitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    unitPaint.setColor(progressColor);
    rearUnitPaint.setColor(progressColor);
    unitPaint.setTextAlign(Paint.Align.CENTER);
    rearUnitPaint.setTextAlign(Paint.Align.CENTER);
    unitPaint.setFakeBoldText(true);
    rearUnitPaint.setFakeBoldText(true);
    // Unit text is 1.25 times the title size, so a title size of 42 gives 52.5.
    unitPaint.setTextSize(titleTextSize * 1.25f);
    rearUnitPaint.setTextSize(unitPaint.getTextSize());

    // ratingPaint is updated in place with set rather than replaced, so the same object stays in
    // use.
    ratingPaint.set(titlePaint);
    ratingPaint.setFakeBoldText(true);
    ratingPaint.setTextSize(titleTextSize * .925f);
  }

  public void setWarningBitmap(Bitmap bitmap){
    this.warningBitmap = bitmap;
  }

  public synchronized void setDataPresent(boolean presence) {
    this.dataPresent = presence;
  }
}
