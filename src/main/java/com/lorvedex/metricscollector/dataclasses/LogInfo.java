/*
 * Describes one log by name, with read and synced flags and an optional Summary attached later.
 * Only the read flag and the summary can change after construction.
 */
package com.lorvedex.metricscollector.dataclasses;

public class LogInfo {

	private String mLogName;
	private boolean mLogRead;
	private Summary mSummary;
	private boolean mChecked;
	/**
	 * Fixed at construction; no setter exists.
	 */
	private boolean mLogSynced;

	public LogInfo(String logName, boolean logRead, boolean logSynced) {

		mLogName = logName;
		mLogRead = logRead;
		mLogSynced = logSynced;
	}

	public String getLogName() {

		return mLogName;
	}

	public boolean getLogRead() {

		return mLogRead;

	}

	public void setSummary(Summary summary) {

		mSummary = summary;
	}

	public Summary getSummary() {

		return mSummary;
	}

	public void setLogRead(boolean logRead) {

		mLogRead = logRead;
	}
	
	public boolean getLogSynced() {
	
		return mLogSynced;
	}
}
