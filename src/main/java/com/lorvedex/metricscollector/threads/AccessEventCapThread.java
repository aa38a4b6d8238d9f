package com.lorvedex.metricscollector.threads;

import android.view.accessibility.AccessibilityEvent;

import com.lorvedex.metricscollector.protobuf.AccessEventsPBMessage.AccessEventMessage;
import com.lorvedex.metricscollector.utils.AccessEvent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes the view clicks and window changes that MyAccessibilityService hands over, one
 * AccessEventMessage each, to the access usage file (AccessUsageMessage) until interrupted.
 * Other event types are skipped.
 */
public class AccessEventCapThread extends Thread {

	private final DataOutputStream mOutput;
	private final LinkedBlockingQueue<AccessEvent> mEvents = new LinkedBlockingQueue<AccessEvent>();

	public AccessEventCapThread(DataOutputStream output) {
		mOutput = output;
	}

	public void addEvent(AccessEvent event) {
		mEvents.offer(event);
	}

	@Override
	public void run() {
		Thread.currentThread().setName(getClass().getSimpleName());
		try {
			while (true) {
				write(mEvents.take());
			}
		} catch (InterruptedException e) {
			// Stopped: the events still queued are written before the file is closed.
		}
		for (AccessEvent event = mEvents.poll(); event != null; event = mEvents.poll()) {
			write(event);
		}
		try {
			mOutput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void write(AccessEvent event) {
		AccessEventMessage.EventType type;
		if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
			type = AccessEventMessage.EventType.VIEW_CLICKED;
		} else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
			type = AccessEventMessage.EventType.WIN_STATE_CHANGED;
		} else {
			return;
		}
		try {
			AccessEventMessage.newBuilder()
					.setEventType(type)
					.setTimeStamp(event.getEventTime())
					.setClassName(event.getClassName())
					.build()
					.writeDelimitedTo(mOutput);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
