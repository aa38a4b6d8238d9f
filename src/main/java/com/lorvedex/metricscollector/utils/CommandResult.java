package com.lorvedex.metricscollector.utils;

/**
 * Result of a shell command: its id, whether it completed, its exit code or the reason it was
 * terminated.
 */
public class CommandResult {

	private boolean success;
	private String error;
	private int id;
	private int exitCode;

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}
}
