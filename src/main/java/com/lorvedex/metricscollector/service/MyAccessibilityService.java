package com.lorvedex.metricscollector.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.lorvedex.metricscollector.threads.AccessEventCapThread;
import com.lorvedex.metricscollector.utils.AccessEvent;

/**
 * Copies each accessibility event into an AccessEvent and hands it to the thread set by
 * setAccessThread. Events that arrive while no thread is set are dropped.
 */
public class MyAccessibilityService extends AccessibilityService {
	private static MyAccessibilityService serviceObj;
	private static AccessEventCapThread accessThread;

	public static void setAccessThread(AccessEventCapThread accThread) {
		accessThread = accThread;
	}

	public static MyAccessibilityService getServiceObj() {
		return serviceObj;
	}

	public static void setServiceObj(MyAccessibilityService serviceObj) {
		MyAccessibilityService.serviceObj = serviceObj;
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (event != null) {
			AccessEvent accEv = new AccessEvent();

			accEv.setEventText(getEventText(event));
			accEv.setClassName(event.getClassName().toString());
			accEv.setPkgName(event.getPackageName().toString());
			accEv.setEventType(event.getEventType());
			accEv.setEventTime(event.getEventTime());

			if (accessThread != null)
				accessThread.addEvent(accEv);
		}
	}

	@Override
	protected boolean onGesture(int gestureId) {
		Log.i("LorveDex1", "Found Gesture - " + gestureId);
		return super.onGesture(gestureId);
	}

	@Override
	public void onInterrupt() {
	}

	@Override
	public void onServiceConnected() {
		super.onServiceConnected();
		// Every new connection clears the capture thread, so setAccessThread must be called again
		// after the service reconnects.
		accessThread = null;
		serviceObj = this;

		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		info.flags = AccessibilityServiceInfo.DEFAULT;
		// Only window-state changes and view clicks are delivered to onAccessibilityEvent.
		info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_VIEW_CLICKED;
		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
		setServiceInfo(info);
	}

	/**
	 * Joins all text parts with no separator, so an event with no text gives an empty string.
	 */
	private String getEventText(AccessibilityEvent event) {
		StringBuilder sb = new StringBuilder();
		for (CharSequence s : event.getText()) {
			sb.append(s);
		}
		return sb.toString();
	}
}
