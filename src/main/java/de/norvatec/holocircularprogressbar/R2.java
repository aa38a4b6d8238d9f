/*
 * Constant resource identifiers that the views use for their attributes, the styleable attribute
 * arrays and their strings.
 */
package de.norvatec.holocircularprogressbar;

public final class R2 {
  public static final class AttrRes {
    public static final int circularProgressBarStyle = 2130968731;
    public static final int marker_progress = 2130969046;
    public static final int marker_visible = 2130969047;
    public static final int percent_text_size = 2130969126;
    public static final int progress = 2130969143;
    public static final int progress_background_color = 2130969146;
    public static final int progress_color = 2130969147;
    public static final int rear_title_text = 2130969155;
    public static final int stroke_width = 2130969212;
    public static final int thumb_visible = 2130969294;
    public static final int title_text = 2130969311;
    public static final int title_text_size = 2130969312;
  }

  public static final class Styleable {
    /**
     * obtainStyledAttributes reads these attribute ids together. Each HoloCircularProgressBar_*
     * constant is the index of its id in this array, so the order and the indices must stay in
     * step; for example, index 4 holds the same id as AttrRes.progress.
     */
    public static final int[] HoloCircularProgressBar = { android.R.attr.gravity, 2130969046, 2130969047, 2130969126, 2130969143, 2130969146, 2130969147, 2130969155, 2130969212, 2130969294, 2130969311, 2130969312 };
    public static final int HoloCircularProgressBar_android_gravity = 0;
    public static final int HoloCircularProgressBar_marker_progress = 1;
    public static final int HoloCircularProgressBar_marker_visible = 2;
    public static final int HoloCircularProgressBar_percent_text_size = 3;
    public static final int HoloCircularProgressBar_progress = 4;
    public static final int HoloCircularProgressBar_progress_background_color = 5;
    public static final int HoloCircularProgressBar_progress_color = 6;
    public static final int HoloCircularProgressBar_rear_title_text = 7;
    public static final int HoloCircularProgressBar_stroke_width = 8;
    public static final int HoloCircularProgressBar_thumb_visible = 9;
    public static final int HoloCircularProgressBar_title_text = 10;
    public static final int HoloCircularProgressBar_title_text_size = 11;
    /**
     * Holds the same id as AttrRes.circularProgressBarStyle, which the view constructors pass as
     * defStyle.
     */
    public static final int[] Theme = { 2130968731 };
    public static final int Theme_circularProgressBarStyle = 0;
  }

  public static final class StringRes {
    public static final int action_settings = 2131755054;
    public static final int app_name = 2131755075;
    public static final int hello_world = 2131755222;

    /**
     * These strings are the subclass center labels and the placeholder that the front face shows
     * when there is no progress.
     */
    public static final int inst_bat = 2131755234;
    public static final int inst_fps = 2131755235;
    public static final int insuff_data = 2131755237;

  }
}
