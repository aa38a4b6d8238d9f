package com.lorvedex.metricscollector.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorvedex.metricscollector.adapters.SyncAdapter;

/**
 * Hands the system's sync manager the binder of the one SyncAdapter of the app.
 */
public class SyncService extends Service {

	private static final Object syncAdapterLock = new Object();
	private static SyncAdapter syncAdapter = null;

	@Override
	public void onCreate() {
		synchronized (syncAdapterLock) {
			if (syncAdapter == null) {
				syncAdapter = new SyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
}
