package com.lorvedex.metricscollector.utils;

import com.lorvedex.metricscollector.protobuf.TouchEventsPBMessage;

/**
 * One touch on the recorded app: its kind, where it started on the screen, and when it started
 * and (for long touches and swipes) ended.
 */
public class TouchEvent {

	private TouchEventsPBMessage.TouchEventsMessage.EventType eventType;
	private long startTs;
	private long endTs;
	private float xCoord;
	private float yCoord;

	public TouchEventsPBMessage.TouchEventsMessage.EventType getEventType() {
		return eventType;
	}

	public void setEventType(TouchEventsPBMessage.TouchEventsMessage.EventType eventType) {
		this.eventType = eventType;
	}

	public long getStartTs() {
		return startTs;
	}

	public void setStartTs(long startTs) {
		this.startTs = startTs;
	}

	public void setEndTs(long endTs) {
		this.endTs = endTs;
	}

	public void setxCoord(float xCoord) {
		this.xCoord = xCoord;
	}

	public void setyCoord(float yCoord) {
		this.yCoord = yCoord;
	}
}
