package de.norvatec.holocircularprogressbar;

/**
 * Listener for {@link CircularProgressBar}-related events.
 */
public interface ProgressBarListener {
  /**
   * Consulted before each flip. onFlipMidway runs just after the side has switched.
   */
  boolean canFlip();
  void onFlipMidway(CircularProgressBar self);
  void onFlipEnd();
}
