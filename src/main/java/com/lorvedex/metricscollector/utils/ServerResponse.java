package com.lorvedex.metricscollector.utils;

/**
 * Outcome of a call to the web service, with the title and message to show when it failed.
 */
public class ServerResponse {

	private final boolean success;
	private final String title;
	private final String message;

	public ServerResponse(boolean success, String title, String message) {
		this.success = success;
		this.title = title;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}
}
