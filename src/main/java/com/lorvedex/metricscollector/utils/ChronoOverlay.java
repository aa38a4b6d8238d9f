/*
 * A floating, draggable overlay window holding a chronometer, a stop button and a marker button.
 * The constructor inflates the layout into a wrap-content frame and makes the chronometer display
 * elapsed time as mm:ss. attachToWm() adds the frame to the WindowManager as an overlay and lets
 * the user drag it by touch. start() and stop() drive the chronometer, and removeFromWm() detaches
 * the frame.
 */
package com.lorvedex.metricscollector.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.lorvedex.metricscollector.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class ChronoOverlay {

	private Chronometer chrono;
	private ImageButton stopButton;
	private FrameLayout holder;
	private ImageButton addMarkerButton;
	private Context ctx;
	private View layout;

    /**
     * Both buttons get the same listener, which must tell them apart by the clicked view.
     * initHolder() runs first because the holder is the inflation parent. With attachToRoot true,
     * the returned layout is the holder itself.
     */
    ChronoOverlay(View.OnClickListener stop,final Context ctx) {
		this.ctx = ctx;
		initHolder();
		LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = layoutInflater.inflate(R.layout.standout_window, holder, true);

		chrono = (Chronometer) layout.findViewById(R.id.chronometer1);
		stopButton = (ImageButton) layout.findViewById(R.id.button1);
		stopButton.setOnClickListener(stop);

		addMarkerButton = (ImageButton) layout.findViewById(R.id.marker);
		addMarkerButton.setOnClickListener(stop);

		final SimpleDateFormat df = new SimpleDateFormat("mm:ss", Locale.UK);
		// Formatting the elapsed milliseconds as a UTC date turns them into a duration without a
		// local-offset shift. For example, 125000 ms shows "02:05". Hours are dropped, so 3725000
		// ms also shows "02:05".
		df.setTimeZone(TimeZone.getTimeZone("UTC"));

		chrono.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {

			@Override
			public void onChronometerTick(Chronometer cArg) {
				long t = SystemClock.elapsedRealtime() - cArg.getBase();
				cArg.setText(df.format(new Date(t)));
			}
		});
	}

	public void swapMarkerIcon(boolean enable) {
		if (!enable) {
			addMarkerButton.setBackgroundResource(R.drawable.grey_marker);
		} else {
			addMarkerButton.setBackgroundResource(R.drawable.marker);
		}
	}



	/**
	 * Passing false leaves the button as it is. Passing true shows it and gives it the stop
	 * button's width.
	 */
	public void setMarkersEnabled(boolean markersEnabled) {
		if (markersEnabled) {
			addMarkerButton.setVisibility(View.VISIBLE);
			addMarkerButton.getLayoutParams().width = stopButton.getLayoutParams().width;
		}
	}

	public void start() {
		chrono.start();
	}

	public void stop() {
		chrono.stop();
	}

	private void initHolder() {
		holder = new FrameLayout(ctx);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;

		holder.setLayoutParams(params);
	}

	public void attachToWm(final WindowManager wm) {

		int layoutFlag;
		// API 26 and later require TYPE_APPLICATION_OVERLAY for overlay windows, and older
		// versions use TYPE_PHONE. FLAG_NOT_FOCUSABLE sends key input to the window underneath.
		if (Build.VERSION.SDK_INT >= 26) {
			layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			layoutFlag = WindowManager.LayoutParams.TYPE_PHONE;
		}

		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				layoutFlag,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.x = 0;
		// The window starts at the top-left edge, 270 pixels down.
		params.y = 270;

        holder.setOnTouchListener(new View.OnTouchListener() {

			private int initialX;
			private int initialY;
			private float initialTouchX;
			private float initialTouchY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					initialX = params.x;
					initialY = params.y;
					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();
					return true;
				case MotionEvent.ACTION_UP:
					return true;
				// The window moves by the finger's travel since ACTION_DOWN. For example, a start
				// at (0,270) with a touch going from (100,500) to (130,450) moves the window to
				// (30,220).
				case MotionEvent.ACTION_MOVE:
					float x = event.getRawX();
					float y = event.getRawY();
					params.x = initialX + (int) (x - initialTouchX);
					params.y = initialY + (int) (y - initialTouchY);
					wm.updateViewLayout(holder, params);
					return true;
				}
				return false;
			}
		});
		// Any exception from addView is printed and swallowed, which leaves the overlay
		// unattached.
		try {
			wm.addView(holder, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeFromWm(WindowManager wm2) {
		wm2.removeView(holder);
	}

}
