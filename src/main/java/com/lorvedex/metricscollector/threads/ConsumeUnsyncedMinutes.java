/*
 * Stores the given recording details locally, then posts them to the /v1/hooks/on_record_stop hook
 * and clears the local copy only when the server reports success, so the details stay saved when
 * the call fails or throws.
 */
package com.lorvedex.metricscollector.threads;

import android.content.Context;

import com.lorvedex.metricscollector.utils.ApiUtils;
import com.lorvedex.metricscollector.utils.LocalRecordingDetailsManager;
import com.lorvedex.metricscollector.utils.RecordingDetails;
import com.lorvedex.metricscollector.utils.Server;
import com.lorvedex.metricscollector.utils.ServerManager;

import java.io.IOException;

import org.json.JSONException;

public class ConsumeUnsyncedMinutes extends Thread {

	private Context context;
	private RecordingDetails recordingDetails;

	public ConsumeUnsyncedMinutes(Context context, RecordingDetails recordingDetails) {
		this.context = context;
		this.recordingDetails = recordingDetails;
	}

	@Override
	public void run() {
		Thread.currentThread().setName(this.getClass().getSimpleName());
		Server server = new ServerManager(context).getSelectedServer();
		LocalRecordingDetailsManager localRecordingDetailsManager = new LocalRecordingDetailsManager(
				context);
		// Saving before the network call keeps the details stored if the request fails.
		localRecordingDetailsManager.saveRecordingDetails(recordingDetails);
		try {
			//network call. 
			if (updateAllowance(recordingDetails, server)) {
				localRecordingDetailsManager.clearRecordingDetails();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the hook result's isSuccess flag; IO and JSON errors propagate to the caller.
	 */
	public boolean updateAllowance(RecordingDetails recordingDetails, Server server) throws IOException,
			JSONException {
		return ApiUtils.triggerRecordingHook("/v1/hooks/on_record_stop", recordingDetails, context)
				.isSuccess();
	}
}
