package com.lorvedex.metricscollector.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Watches for a condition while the user is in another app (a settings page, the desktop
 * client). Once canContinue() holds, it opens getNextActivityClass() and stops itself.
 */
public abstract class MonitorService extends Service {

	private static final long CHECK_INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean monitoring;

	private final Runnable check = new Runnable() {
		@Override
		public void run() {
			if (canContinue()) {
				monitoring = false;
				Intent next = new Intent(getBaseContext(), getNextActivityClass());
				// Started from a service, so the activity needs a task of its own.
				next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				prepareNextActivityIntent(next);
				startActivity(next);
				stopSelf();
			} else {
				handler.postDelayed(this, CHECK_INTERVAL_MS);
			}
		}
	};

	protected abstract boolean canContinue();

	protected abstract Class<? extends Activity> getNextActivityClass();

	/**
	 * Lets a subclass act once the condition holds, and add extras or flags to the intent that
	 * opens the next activity.
	 */
	protected void prepareNextActivityIntent(Intent next) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A second start while already watching does not start a second loop.
		if (!monitoring) {
			monitoring = true;
			handler.postDelayed(check, CHECK_INTERVAL_MS);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(check);
		monitoring = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
