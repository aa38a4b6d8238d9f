/*
 * Drives the contextual action bar used to add apps to a dashboard. It inflates one add action,
 * keeps it disabled and greyed until the owner calls setAddEnabled, and reports a tap on it and
 * the closing of the bar to the two listeners given at construction. The enabled flag reaches the
 * menu only when onPrepareActionMode runs, which happens when the action mode is invalidated.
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
import com.lorvedex.metricscollector.interfaces.IAppsAddedToDashboard;
import com.lorvedex.metricscollector.utils.GenUtils;

public class AddDashboardCAB implements Callback {

	private IAppsAddedToDashboard mAppsAddedListener;
	private IActionModeDestroyedListener mActionModeDestroyedListener;
	/**
	 * Starts false, so the add action begins disabled.
	 */
	private boolean mAddEnabled = false;

	public AddDashboardCAB(IAppsAddedToDashboard addedListener,
			IActionModeDestroyedListener destroyedListener) {

		mAppsAddedListener = addedListener;
		mActionModeDestroyedListener = destroyedListener;

	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		switch (item.getItemId()) {

		case R.id.addapps:
			// Returning true marks the tap as handled; any other item ID returns false as
			// unhandled.
			mAppsAddedListener.appsAdded();
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {

		MenuInflater inflate = mode.getMenuInflater();
		inflate.inflate(R.menu.con_add, menu);

		MenuItem add = menu.findItem(R.id.addapps);
		Drawable d = add.getIcon();
		// The icon is greyed at creation to match the disabled starting state.
		d = GenUtils.convertToGrayscale(d, 60);
		add.setIcon(d);

		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {

		// Sends code 0 to the listener; RemoveDashboardCAB sends 1 for the same event.
		mActionModeDestroyedListener
				.actionModeDestroyed(0);

	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

		MenuItem add = menu.findItem(R.id.addapps);

		Drawable icon = add.getIcon();

		add.setEnabled(mAddEnabled);

		if (mAddEnabled) {

			// When enabled, clearing any color filter and setting alpha to 255 makes the icon draw
			// fully opaque with no tint. When disabled, the drawable that GenUtils returns for the
			// current icon replaces it.
			icon.setColorFilter(null);
			icon.setAlpha(255);
			add.setIcon(icon);
		} else
			add.setIcon(GenUtils.convertToGrayscale(icon, 60));

		return false;
	}

	public void setAddEnabled(boolean enabled) {

		mAddEnabled = enabled;
	}

}
