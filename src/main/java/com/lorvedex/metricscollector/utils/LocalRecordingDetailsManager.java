package com.lorvedex.metricscollector.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Keeps the details of a recording whose minutes the server has not taken yet, in default shared
 * preferences under "localRecordingDetails".
 */
public class LocalRecordingDetailsManager {

	private static final String KEY = "localRecordingDetails";
	private Context ctx;

	public LocalRecordingDetailsManager(Context ctx) {
		this.ctx = ctx;
	}

	public void saveRecordingDetails(RecordingDetails recordingDetails) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString(KEY, recordingDetails.toJsonObject().toString()).apply();
	}

	public void clearRecordingDetails() {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove(KEY).apply();
	}
}
