package com.lorvedex.metricscollector.service;

import android.app.Activity;
import android.content.Intent;

import com.lorvedex.metricscollector.activities.DashboardActivity;
import com.lorvedex.metricscollector.activities.UsbActivity;
import com.lorvedex.metricscollector.utils.GoogleAPIUtils;

public class UsageStatsMonitorService extends MonitorService {
	private boolean isPartOfTutorial;

	@Override
	protected boolean canContinue() {
		// Reports whether usage-stats access is enabled for this app.
		return GoogleAPIUtils.isUsageStatsEnabled(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the extra is missing it defaults to true, which leads to UsbActivity rather than
		// DashboardActivity.
		isPartOfTutorial = intent.getBooleanExtra("isitpartoftutorial", true);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected Class<? extends Activity> getNextActivityClass() {
		return isPartOfTutorial ? UsbActivity.class : DashboardActivity.class;
	}
}
