package com.lorvedex.metricscollector.service;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.lorvedex.metricscollector.activities.DashboardActivity;

/**
 * Started while the device is still plugged in at the end of the setup. Opens the dashboard once
 * the device is unplugged from AC and USB.
 */
public class UnplugDeviceMonitorService extends MonitorService {

	@Override
	protected boolean canContinue() {
		// A null receiver only reads the sticky battery broadcast.
		Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		return plugged != BatteryManager.BATTERY_PLUGGED_AC && plugged != BatteryManager.BATTERY_PLUGGED_USB;
	}

	@Override
	protected Class<? extends Activity> getNextActivityClass() {
		return DashboardActivity.class;
	}
}
