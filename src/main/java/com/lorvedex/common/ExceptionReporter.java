package com.lorvedex.common;

import android.util.Log;

/**
 * Hands an exception that AppLogger was asked to report to the platform's error log, with its
 * stack trace.
 */
public class ExceptionReporter {

	private static final String TAG = "ExceptionReporter";

	public static void report(Throwable throwable) {
		Log.e(TAG, "Exception reported: " + throwable, throwable);
	}
}
