package com.lorvedex.metricscollector.service;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lorvedex.metricscollector.activities.UsbActivity;
import com.lorvedex.metricscollector.utils.GenUtils;

/**
 * Started when the storage permission has to be granted on the app's settings page. Moves on to
 * the USB debugging step once both storage permissions are held, writing the assets first.
 */
public class StoragePermissionMonitorService extends MonitorService {

	@Override
	protected boolean canContinue() {
		return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	protected Class<? extends Activity> getNextActivityClass() {
		return UsbActivity.class;
	}

	@Override
	protected void prepareNextActivityIntent(Intent next) {
		// Storage is writable now, so write the assets
		GenUtils.writeAssets(this, null, false);
	}
}
