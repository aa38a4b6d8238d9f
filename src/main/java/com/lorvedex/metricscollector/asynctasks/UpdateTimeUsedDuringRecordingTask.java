/*
 * Timer task that reports recording time to a server hook while a recording runs. Each run sends
 * the whole seconds since the last acknowledged report. A successful response moves that timestamp
 * forward, and a failure response sends message 0 to the handler passed to setmHandler. When an
 * exception leaves no response, the timestamp stays put, so the next run includes the unreported
 * time.
 */
package com.lorvedex.metricscollector.asynctasks;

import android.content.Context;
import android.os.Handler;

import com.lorvedex.metricscollector.utils.ApiUtils;
import com.lorvedex.metricscollector.utils.GBUserManager;
import com.lorvedex.metricscollector.utils.RecordingDetails;
import com.lorvedex.metricscollector.utils.ServerResponse;

import java.io.IOException;
import java.util.TimerTask;

public class UpdateTimeUsedDuringRecordingTask extends TimerTask {
	private Handler mHandler;
	private ServerResponse serverResponse = null;
	private String packageName;
	private RecordingDetails.Device device;
	/**
	 * Set when the task is constructed, so the first run counts from creation.
	 */
	private long lastConsumeTS = System.currentTimeMillis();
	private String token;
	private Context context;

	public UpdateTimeUsedDuringRecordingTask(Context context, String packageName, String fingerPrint, String hwSerial, String token){
		this.packageName = packageName;
		this.device = new RecordingDetails.Device(fingerPrint, hwSerial);
		this.token = token;
		this.context = context;
	}

	@Override
	public void run() {
		long now = System.currentTimeMillis();
		// Integer division gives whole seconds; for example, 61500 ms since the last acknowledged
		// report gives 61.
		long elapsedTime = (now - lastConsumeTS)/1000;
		RecordingDetails recordingDetails = new RecordingDetails(GBUserManager.getInstance().getUser().getUserPlayAccount(), token, packageName, elapsedTime, device.fingerPrint, device.serialNo);
		serverResponse = null;
		try {
			serverResponse = ApiUtils.triggerRecordingHook("/v1/hooks/on_during_recording", recordingDetails, context);
		} catch(IOException ioe){
			ioe.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if(serverResponse!=null){
			if(serverResponse.isSuccess())
				lastConsumeTS = now;
			else
				mHandler.sendEmptyMessage(0);
		}
	}

	public long getLastConsumeTS() {
		return lastConsumeTS;
	}

	public void setmHandler(Handler handler){
		this.mHandler = handler;
	}

	public ServerResponse getServerResponse() {
		return serverResponse;
	}

}
