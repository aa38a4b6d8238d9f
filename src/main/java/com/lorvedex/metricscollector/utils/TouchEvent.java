package com.lorvedex.metricscollector.utils;

import com.lorvedex.metricscollector.protobuf.TouchEventsPBMessage;

/**
 * One touch of the recorded app read back from TouchEventsMessage: a long touch or swipe runs from
 * startTs to endTs (ms), at the first x/y values of its message.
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
