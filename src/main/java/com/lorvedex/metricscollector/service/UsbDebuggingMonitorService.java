package com.lorvedex.metricscollector.service;

import android.app.Activity;
import android.provider.Settings;

import com.lorvedex.metricscollector.activities.ShowUrlActivity;

/**
 * Started when the developer settings are opened to turn on USB debugging. Moves on to the
 * "continue on computer" step once ADB is enabled.
 */
public class UsbDebuggingMonitorService extends MonitorService {

	@Override
	protected boolean canContinue() {
		return Settings.Global.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
	}

	@Override
	protected Class<? extends Activity> getNextActivityClass() {
		return ShowUrlActivity.class;
	}
}
