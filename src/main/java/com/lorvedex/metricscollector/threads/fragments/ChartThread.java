/*
 * Holds the settings shared by the chart threads: the listener that receives finished series, the
 * data file path, the owning ChartActivity, a minimum absolute timestamp, and a time-unit flag
 * with its multiplier. Subclasses read these in run() to set up a loader and to scale relative
 * timestamps into Date values. The setters must therefore be called before the thread starts.
 */
package com.lorvedex.metricscollector.threads.fragments;

import android.app.Activity;

import com.lorvedex.metricscollector.activities.ChartActivity;
import com.lorvedex.metricscollector.interfaces.ChartsDataLoadedListener;

public class ChartThread extends Thread {
	private ChartsDataLoadedListener listener;
	private String filePath;
	private boolean timestampMS;
	private int millisecMultiplier;
	private ChartActivity parentActivity;
	/**
	 * Stays -1 until setMinAbsTS is called, and is passed unchanged to each loader.
	 */
	private long minAbsTSCharts = -1; 
	
	public boolean isTimestampMS() {
		return timestampMS;
	}

	/**
	 * A sample timestamp of 392 or more selects multiplier 1, and a smaller one selects 1000; e.g.
	 * 5000 gives 1 and 12 gives 1000. Until this runs, the multiplier is 0.
	 */
	public void setTimestampMS(long ts) {
		if (ts>=392){
			this.timestampMS = true;
			this.millisecMultiplier = 1;
		}
		else{
			this.timestampMS = false;
			this.millisecMultiplier = 1000;
		}
	}
	
	public int getMillisecMultiplier() {
		return millisecMultiplier;
	}
	
	public void setMinAbsTS(long ts){
		this.minAbsTSCharts = ts;
	}
	
	public long getMinAbsTS(){
		return this.minAbsTSCharts;
	}
	
	public ChartThread(ChartsDataLoadedListener listener, Activity parentActivity) {
		this.listener = listener;
		this.filePath = null;
		// The cast throws ClassCastException unless the activity passed in is a ChartActivity.
		this.parentActivity = (ChartActivity)parentActivity;
	}
	
	public ChartActivity getParentActivity(){
		return this.parentActivity;
	}
	
	public ChartsDataLoadedListener getListener() {
		return listener;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public void setFilePath(String path) {
		this.filePath = path;
	}
}
