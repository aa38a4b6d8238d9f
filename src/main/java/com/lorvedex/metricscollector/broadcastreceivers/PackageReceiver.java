/*
 * Reports package broadcasts to one registered listener, passing the package name from the
 * intent's data URI together with the broadcast action.
 */
package com.lorvedex.metricscollector.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvedex.metricscollector.interfaces.IInstallStatusChangedListener;

public class PackageReceiver extends BroadcastReceiver {

	private IInstallStatusChangedListener mRecv;

	/**
	 * Replaces any previously set listener.
	 */
	public void addListener(IInstallStatusChangedListener recv) {

		mRecv = recv;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (mRecv != null) {
			String action = intent.getAction();
			// For a package: URI the scheme-specific part is the bare package name.
			String packageName = intent.getData().getSchemeSpecificPart();
			mRecv.installStatusChanged(packageName, action);
		}
	}
}
