package com.lorvedex.metricscollector.threads;

import android.os.Handler;

import com.lorvedex.metricscollector.utils.GBUserManager;
import com.lorvedex.metricscollector.utils.WaitObject;

/**
 * This class is to check if the user has used all the free limit and if he has
 * exhausted it, it stops the recording.
 * 
 */
public class CheckFreeMinutesOverThread extends Thread {

	/** The m handler. */
	private Handler mHandler;

	/** The m stop recording wait object. */
	private WaitObject mStopRecordingWaitObject;

	/** The time wait object. */
	private WaitObject timerWaitObject;

	/**
	 * Sets the handler.
	 * 
	 * @param handler
	 *            the new handler
	 */
	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}

	/**
	 * Sets the stop recording wait object.
	 * 
	 * @param waitObj
	 *            the new stop recording wait object
	 */
	public void setStopRecordingWaitObject(WaitObject waitObj) {
		this.mStopRecordingWaitObject = waitObj;
	}

	/**
	 * Sets the time wait object.
	 * 
	 * @param waitObj
	 *            the new time wait object
	 */
	public void setTimerWaitObject(WaitObject waitObj) {
		this.timerWaitObject = waitObj;
	}


	public void run() {
		Thread.currentThread().setName(this.getClass().getSimpleName());
		long currTime = System.currentTimeMillis();
		boolean iAmRunning = true;
		while (iAmRunning) {
			// Seconds since the previous pass, truncated. For example, 10,900 ms counts as 10 s,
			// and the 900 ms is lost because currTime restarts each pass.
			long elapsed = System.currentTimeMillis() - currTime;
			elapsed = elapsed / 1000;
			currTime = System.currentTimeMillis();
			long remaining = GBUserManager.getInstance().getUser().getUserAllowance().getSecondsLeft()
					- elapsed;
			// Zero or below stops the recording the same way the foreground check does. Otherwise
			// the reduced allowance is stored back.
			if(remaining <= 0){
				// Send signal to other threads
				synchronized (mStopRecordingWaitObject) {
					mStopRecordingWaitObject.setRunningCond(false);
					mStopRecordingWaitObject.notify();
				}

				mHandler.sendEmptyMessage(0);
				iAmRunning = false;
			}else{
				GBUserManager.getInstance().getUser().getUserAllowance().setSecondsLeft(remaining);
				
				synchronized (timerWaitObject) {
					try {
						// Wakes every 10 s or on notify. The running flag is read under the same
						// lock.
						timerWaitObject.wait(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					iAmRunning = timerWaitObject.getRunningCond();
				}
			}
		}
	}
}
