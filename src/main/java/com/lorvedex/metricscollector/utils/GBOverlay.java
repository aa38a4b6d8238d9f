/*
 * Shows a chronometer overlay through the WindowManager, plus an FPS overlay when showFps is set,
 * and handles clicks on its stop and marker buttons. start attaches the views and starts the
 * chronometer, and stop reverses this. A stop click clears the running condition on the shared
 * WaitObject, wakes one thread waiting on it and posts an empty message to the handler. A marker
 * click records a timestamp with the capture thread and flips the marker icon.
 */
package com.lorvedex.metricscollector.utils;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.interfaces.FpsDataListener;
import com.lorvedex.metricscollector.threads.MarkersCaptureThread;

public class GBOverlay implements View.OnClickListener {
	private boolean showFps;
    private FPSOverlay fpsOverlay;
    private ChronoOverlay chronoOverlay;
    private WindowManager wm;
    private Context ctx;
    private MarkersCaptureThread markersCaptureThread;
    private Handler mHandler;
    private WaitObject mStopRecordingWaitObject;
    /**
     * Alternates on each marker click. swapMarkerIcon gets the value from before the flip, and
     * start resets it to false.
     */
    private boolean buttonPressed;
    
	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	public void setStopRecordingWaitObject(WaitObject mStopRecordingWaitObject) {
		this.mStopRecordingWaitObject = mStopRecordingWaitObject;
	}

	public GBOverlay(Context context, boolean showFps, int fpsSize){
        this.ctx = context;
        this.showFps = showFps;
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        fpsOverlay = new FPSOverlay(context, fpsSize, wm);
        chronoOverlay = new ChronoOverlay(this, context);
	}
	
	public void setMarkersCaptureThread(MarkersCaptureThread markersCaptureThread){
        this.markersCaptureThread = markersCaptureThread;
	}
	
	public FpsDataListener getFPSDataListener(){
		return this.fpsOverlay;
	}
	
	public void setMarkersEnabled(boolean enabled){
		this.chronoOverlay.setMarkersEnabled(enabled);
	}
	
	private void attach(){
		if(showFps)
			this.fpsOverlay.attachToWm();
		this.chronoOverlay.attachToWm(wm);
	}
	
	private void unattach(){
		try{
			if(showFps)
				this.fpsOverlay.removeFromWm();
			this.chronoOverlay.removeFromWm(wm);
		}catch(IllegalArgumentException ex){
			//view not attached
		}
	}
	
	public void start(){
		this.buttonPressed = false;
		this.attach();
		this.chronoOverlay.start();
	}
	
	public void stop(){
		this.chronoOverlay.stop();
		this.unattach();
	}
	
    @Override
	public void onClick (View v){
		if (v.getId () == R.id.button1){ 					//Stop button pressed
			stop();
			//Tells stop function able to stop
			synchronized (mStopRecordingWaitObject) {
				// setHandler and setStopRecordingWaitObject must be called before any stop click,
				// because both objects are used here without a null check. The flag is changed
				// while the monitor is held, so the woken thread sees it.
				mStopRecordingWaitObject.setRunningCond(false);
				mStopRecordingWaitObject.notify();
			}
			mHandler.sendEmptyMessage(0);
		}
		
		if (v.getId () == R.id.marker) {
			// Milliseconds taken from System.nanoTime, so they count from an arbitrary origin and
			// not from the wall clock; for example, 5,000,000,000 ns gives 5000.
			long timestamp = System.nanoTime() / 1000000;
			
			if (markersCaptureThread != null) {
				markersCaptureThread.addNewMarker(timestamp);
			}
			chronoOverlay.swapMarkerIcon(buttonPressed);
			buttonPressed = !buttonPressed;
			Toast.makeText(ctx,"Marker added", Toast.LENGTH_SHORT).show();
        } 
    }
}
