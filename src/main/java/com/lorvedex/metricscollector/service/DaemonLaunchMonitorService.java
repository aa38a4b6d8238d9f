/*
 * Reports it can continue while ProcessUtils.helperDaemonRunning() returns a nonzero value, and
 * names UnplugDeviceActivity as the activity to move to next.
 */
package com.lorvedex.metricscollector.service;

import android.app.Activity;

import com.lorvedex.metricscollector.activities.UnplugDeviceActivity;
import com.lorvedex.metricscollector.utils.ProcessUtils;

public class DaemonLaunchMonitorService extends MonitorService {
	
	@Override
	protected boolean canContinue() {
		return ProcessUtils.helperDaemonRunning() != 0;
	}

	@Override
	protected Class<? extends Activity> getNextActivityClass() {
		return UnplugDeviceActivity.class;
	}
	
}
