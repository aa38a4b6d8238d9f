/*
 * Contextual action bar for removing apps from a dashboard. It uses the same remove menu as
 * MyActionModeCallback, but a tap calls appsRemoved and closing the bar reports code 1. The remove
 * action starts disabled with a greyed icon, and it changes only when setRemEnabled is followed by
 * a prepare pass.
 */
package com.lorvedex.metricscollector.cab;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.ActionMode.Callback;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.interfaces.IActionModeDestroyedListener;
import com.lorvedex.metricscollector.interfaces.IAppsRemovedFromDashboard;
import com.lorvedex.metricscollector.utils.GenUtils;

public class RemoveDashboardCAB implements Callback {

	private IActionModeDestroyedListener mActionModeDestroyedListener;
	/**
	 * Starts false, so the remove action begins disabled.
	 */
	private boolean mRemEnabled = false;
	private IAppsRemovedFromDashboard mAppsRemovedListener;

	public RemoveDashboardCAB(IAppsRemovedFromDashboard logsDeletedListener,
			IActionModeDestroyedListener actionDestroyedListener) {

		// Although the parameter is named logsDeletedListener, it is stored as the apps-removed
		// listener whose appsRemoved runs on a remove tap.
		mAppsRemovedListener = logsDeletedListener;
		mActionModeDestroyedListener = actionDestroyedListener;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		switch (item.getItemId()) {
		case R.id.remapps:
			mAppsRemovedListener.appsRemoved();
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {

		MenuInflater inflate = mode.getMenuInflater();
		inflate.inflate(R.menu.con_rem, menu);

		MenuItem remove = menu.findItem(R.id.remapps);
		Drawable icon = remove.getIcon();

		// Greying at creation matches the disabled starting state before the first prepare pass.
		icon = GenUtils.convertToGrayscale(icon, 60);

		remove.setIcon(icon);

		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {

		// Code 1 lets the shared destroy listener tell this bar apart from the add and delete-logs
		// bars, which both send 0.
		mActionModeDestroyedListener
				.actionModeDestroyed(1);

	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

		MenuItem remove = menu.findItem(R.id.remapps);

		Drawable icon = remove.getIcon();

		remove.setEnabled(mRemEnabled);

		if (mRemEnabled) {

			// Enabled restores an untinted, fully opaque icon; disabled swaps in the drawable
			// GenUtils returns from the current one.
			icon.setColorFilter(null);
			icon.setAlpha(255);
			remove.setIcon(icon);
		} else
			remove.setIcon(GenUtils.convertToGrayscale(icon, 60));

		return false;
	}

	public void setRemEnabled(boolean enabled) {

		mRemEnabled = enabled;
	}

}
