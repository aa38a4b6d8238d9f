/*
 * Receives broadcasts and hands each one to MetricsService as an explicit service start, keeping
 * its action and extras. The receiver holds no state and does not check the action itself.
 */
package com.lorvedex.metricscollector.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorvedex.metricscollector.service.MetricsService;

public class CollectMetricsReceiver extends BroadcastReceiver {

	public static final String START_INTENT = "START_RECORDING";
	public static final String STOP_INTENT = "STOP_RECORDING";
	public static final String START_DESKTOP = "START_DESKTOP_PROFILING";
	public static final String STOP_DESKTOP = "STOP_DESKTOP_PROFILING";

	@Override
	public void onReceive(Context ctx, Intent intent) {
		
		// Forward the received intent unchanged to the metrics service
		Log.i("GBSERVICE", "Receive called");
		// Setting the component makes the intent explicit, so startService reaches MetricsService
		// directly even though the intent arrived as a broadcast.
		intent.setComponent(new ComponentName(ctx, MetricsService.class));
		ctx.startService(intent);
	}
}
