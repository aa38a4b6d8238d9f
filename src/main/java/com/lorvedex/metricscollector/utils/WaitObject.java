package com.lorvedex.metricscollector.utils;

/**
 * Shared keep-running flag; starts true until a caller clears it.
 */
public class WaitObject {
	private boolean mKeepRunning = true;
	
	public void setRunningCond(boolean flag){
		mKeepRunning = flag;
	}
	
	public boolean getRunningCond(){
		return mKeepRunning;
	}
}
