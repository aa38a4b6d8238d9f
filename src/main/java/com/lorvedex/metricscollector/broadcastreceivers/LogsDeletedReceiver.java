/*
 * Turns a "LogsDeleted" broadcast into a call on one registered listener, taking the package name
 * and a logs-present flag from the intent extras.
 */
package com.lorvedex.metricscollector.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvedex.metricscollector.interfaces.ILogsDeletedListener;

public class LogsDeletedReceiver extends BroadcastReceiver {

	/**
	 * Single listener slot: addListener replaces any earlier listener rather than adding another.
	 */
	private ILogsDeletedListener mRecv;

	public void addListener(ILogsDeletedListener recv) {

		mRecv = recv;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Broadcasts that arrive before a listener is set are dropped; a missing logsPresent extra
		// reads as false.
		if (intent.getAction().equals("LogsDeleted") && mRecv != null) {

			String packageName = intent.getStringExtra("packageName");
			boolean logsPresent = intent.getBooleanExtra(
					"logsPresent", false);
			mRecv.logsDeleted(packageName, logsPresent);
		}
	}
}
