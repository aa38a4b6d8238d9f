package com.lorvedex.common;

import android.util.Log;

/**
 * Reports an exception the user should know about: it goes to the device log with its stack
 * trace, under the tag "ExceptionReporter".
 */
public class ExceptionReporter {

	public static void report(Throwable throwable) {
		Log.e("ExceptionReporter", "Exception reported", throwable);
	}
}
