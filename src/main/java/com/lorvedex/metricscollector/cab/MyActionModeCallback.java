/*
 * Contextual action bar for deleting logs. It inflates the remove menu, forwards a tap on its
 * remove action to the delete-logs listener, and reports code 0 to the destroy listener when the
 * bar closes. Whether the remove action is usable follows setRemEnabled, which is applied on each
 * prepare pass.
 */
package com.lorvedex.metricscollector.cab;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.interfaces.IActionModeDestroyedListener;
import com.lorvedex.metricscollector.interfaces.IDeleteLogsListener;
import com.lorvedex.metricscollector.utils.GenUtils;

public class MyActionModeCallback implements ActionMode.Callback {

	private IDeleteLogsListener mDeleteLogsListener;
	/**
	 * Has no initializer, so it defaults to false and the remove action starts disabled.
	 */
	private boolean mRemEnabled;
	private IActionModeDestroyedListener mActionDestroyedListener;

	public MyActionModeCallback(IDeleteLogsListener recv,
			IActionModeDestroyedListener destroyedListener) {

		mDeleteLogsListener = recv;
		mActionDestroyedListener = destroyedListener;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		switch (item.getItemId()) {
		// Returning true marks the tap as handled; any other item ID is left unhandled.
		case R.id.remapps:
			mDeleteLogsListener.deleteLogs();
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {

		MenuInflater inflate = mode.getMenuInflater();
		inflate.inflate(R.menu.con_rem, menu);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {

		// Reports code 0, the same value AddDashboardCAB sends.
		mActionDestroyedListener
				.actionModeDestroyed(0);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

		MenuItem remove = menu.findItem(R.id.remapps);

		Drawable icon = remove.getIcon();

		remove.setEnabled(mRemEnabled);

		if (mRemEnabled) {

			// Enabled: clear any color filter and restore alpha 255 so the icon draws normally.
			// Disabled: the drawable GenUtils returns from the current icon replaces it.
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
