/*
 * Floating FPS counter shown in a system overlay window. fpsUpdated takes each frame-rate value,
 * adds it to a 60-slot running average and posts a text update whose colour compares that value
 * with the average. The constructor inflates the layout into a FrameLayout holder and builds the
 * window parameters. A one-shot layout listener then places the holder at one of six positions
 * once its width is known. attachToWm adds the holder and makes it draggable, and removeFromWm
 * takes it away.
 */
package com.lorvedex.metricscollector.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.interfaces.FpsDataListener;

class FPSOverlay implements FpsDataListener {

    private static final int TOP_RIGHT = 0;    // 0
    private static final int TOP_LEFT = 1;     // 1
    private static final int TOP_CENTER = 2;   // 2
    private static final int BOTTOM_LEFT = 3;  // 3
    private static final int BOTTOM_CENTER = 4;// 4
    private static final int BOTTOM_RIGHT = 5; // 5


    private FrameLayout holder;
    /**
     * Circular buffer of the last 60 values; total holds their running sum and index points at the
     * slot to overwrite next.
     */
    private int[] samples = new int[60];
    private LayoutParams params;
    private WindowManager wm;
    private View layout;
    private TextView fpsView;
    private Context ctx;
    private int count;
    private int index;
    private int total;
    private int fps;
    private String fpsText;
    private int pos;

    FPSOverlay(Context context, final int pos, WindowManager wm) {
        this.ctx = context;
        this.pos = pos;
        initHolder();
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.fps_window, holder, true);
        this.wm = wm;
        index = 0;
        total = 0;
        // count starts at 1, so getAverage never divides by zero before the first sample.
        count = 1;
        fps = 0;
        fpsText = "00";
        fpsView = layout.findViewById(R.id.fpsText);
        fpsView.setTextColor(Color.YELLOW);
        Typeface font = Typeface.createFromAsset(ctx.getAssets(), "fonts/fps.ttf" );
        fpsView.setTypeface(font);
        fpsView.setText(fpsText);
        int TYPE;

        // TYPE_APPLICATION_OVERLAY is required from Android O onward; older versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            TYPE = WindowManager.LayoutParams.TYPE_PHONE;

        params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                TYPE,
                LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        fpsView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int position = pos;

            @Override
            public void onGlobalLayout() {
                // The listener removes itself so that positioning happens only on the first
                // layout, and later layouts do not snap a dragged counter back.
                fpsView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = layout.getMeasuredWidth();
                int height = layout.getMeasuredHeight();
                // The view width is needed before the centred positions can be worked out, which
                // is why placement waits for layout.
                setPos(position, width);
                wm.updateViewLayout(holder, params);
            }
        });
    }

    private void initHolder() {
        holder = new FrameLayout(ctx);
        ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(0, 0);
        vlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        vlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.setLayoutParams(vlp);
    }

    public void attachToWm() {

        holder.setOnTouchListener(new View.OnTouchListener() {
            // Screen position of the view at touch-down; each move is measured from this point.
            private int[] coordinates = new int[2];
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getLocationOnScreen(coordinates);
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // New position is the start position plus the finger's displacement, e.g.
                        // a view at (100, 40) with the finger moved +30 and -10 goes to (130, 30).
                        params.x = coordinates[0] +
                                (int) (event.getRawX() - initialTouchX);
                        params.y = coordinates[1] +
                                (int) (event.getRawY() - initialTouchY);
                        wm.updateViewLayout(holder, params);
                        return true;
                }
                return false;
            }
        });

        // Until the layout listener runs, the window sits at whatever position the default params
        // give.
        wm.addView(holder, params);
    }

    public TextView getView() {
        return fpsView;
    }

    public void removeFromWm() {
        wm.removeView(holder);
    }

    private void addSample(int val) {
        count++;
        // The old value in the slot is subtracted before it is overwritten, so total stays equal
        // to the sum of the values in the buffer.
        total -= samples[index];
        samples[index] = val;
        total += val;
        index += 1;
        if (index == samples.length)
            index = 0;
    }

    public int getAverage() {
        // The divisor is capped at the buffer length once the buffer has wrapped.
        int max = count < samples.length ? count : samples.length;
        return total / max;
    }

    public void setTextColor(int val) {
        int average = getAverage();
        // offset is 20% of the average. For example, with an average of 50 the offset is 10:
        // values of 50 or more are green, 40 to 49 yellow, and below 40 red.
        float offset = (float) average / 100 * 20;
        if (val >= average)
            fpsView.setTextColor(Color.GREEN);
        else if (val >= (average - offset))
            fpsView.setTextColor(Color.YELLOW);
        else {
            fpsView.setTextColor(Color.RED);
        }
    }

    public void draw() {
        // Posting runs the text change on the view's UI thread, so fpsUpdated can be called from
        // any thread.
        fpsView.post(() -> {
            setTextColor(fps);
            // Pads single digits, e.g. 7 becomes "07".
            fpsText = String.format("%02d", fps);
            fpsView.setText(fpsText);
        });
    }

    private void setPos(int newPos, int viewWidth) {
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        // With TOP|LEFT gravity, x and y are offsets from the top-left corner of the screen.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        switch (newPos) {
            case TOP_RIGHT:
                params.x = width;
                params.y = 0;
                break;
            case TOP_LEFT:
                params.x = 0;
                params.y = 0;
                break;
            case TOP_CENTER:
                // Centres the view, e.g. a screen 1080 wide and a view 120 wide give x = 540 - 60
                // = 480.
                params.x = (width / 2) - (viewWidth / 2);
                params.y = 0;
                break;
            case BOTTOM_LEFT:
                params.x = 0;
                params.y = height;
                break;
            case BOTTOM_CENTER:
                params.x = (width / 2) - (viewWidth / 2);
                params.y = height;
                break;
            case BOTTOM_RIGHT:
                params.x = width;
                params.y = height;
                break;
            // An unknown position leaves x and y as they were.
            default:
                break;
        }
    }

    @Override
    public void fpsUpdated(int val) {
        // fps is stored before draw because the posted update reads it.
        fps = val;
        addSample(val);
        draw();
    }
}
