package com.lorvedex.metricscollector.service;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

/**
 * Started with the modify-system-settings page. Once the app may write system settings, it brings
 * back the activity named by the "class" extra with a positive permission_service_result.
 */
public class CheckWriteSettingsService extends MonitorService {

	private Class<? extends Activity> activityClass;

	@Override
	@SuppressWarnings("unchecked")
	public int onStartCommand(Intent intent, int flags, int startId) {
		activityClass = (Class<? extends Activity>) intent.getSerializableExtra("class");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected boolean canContinue() {
		return Settings.System.canWrite(getApplicationContext());
	}

	@Override
	protected Class<? extends Activity> getNextActivityClass() {
		return activityClass;
	}

	@Override
	protected void prepareNextActivityIntent(Intent next) {
		// Brings the waiting activity back to the top, where onNewIntent reads the result.
		next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		next.putExtra("com.lorvedex.metricscolletor.permission_service_result", true);
	}
}
