/*
 * Drives a contextual action bar with one compare action whose enabled state is set from outside.
 * setNextEnabled only stores a flag. onPrepareActionMode reads that flag to enable the item and to
 * show either its icon at full opacity with no filter, or the drawable returned by
 * GenUtils.convertToGrayscale. A change therefore appears only once the mode is prepared again,
 * for instance after ActionMode.invalidate(). Tapping the item calls appsSelectedForCompare, and
 * ending the mode calls actionModeDestroyed with the fixed argument 2.
 */
package com.lorvedex.metricscollector.cab;

import android.graphics.drawable.Drawable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.interfaces.IActionModeDestroyedListener;
import com.lorvedex.metricscollector.interfaces.IAppsCompareSelectedListener;
import com.lorvedex.metricscollector.utils.GenUtils;

public class CompareDashboardCAB implements ActionMode.Callback
{
	private IAppsCompareSelectedListener mAppsCompareSelectedListener;
	private IActionModeDestroyedListener mActionModeDestroyedListener;
	private boolean mNextEnabled;

	public CompareDashboardCAB(IAppsCompareSelectedListener appsCompareSelectedListener,
							   IActionModeDestroyedListener actionModeDestroyedListener)
	{
		super();
		mAppsCompareSelectedListener = appsCompareSelectedListener;
		mActionModeDestroyedListener = actionModeDestroyedListener;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		boolean consumed = false;

		switch (item.getItemId())
		{
			case R.id.compmenu:
				mAppsCompareSelectedListener.appsSelectedForCompare();
				consumed = true;
				break;

			default:
				break;
		}

		return consumed;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		// The con_next menu must hold a compmenu item with an icon, since onPrepareActionMode uses
		// both without null checks; returning true lets the mode start.
		mode.getMenuInflater().inflate(R.menu.con_next, menu);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		mActionModeDestroyedListener.actionModeDestroyed(2);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		MenuItem nextMenuItem = menu.findItem(R.id.compmenu);
		Drawable nextDrawable = nextMenuItem.getIcon();
		nextMenuItem.setEnabled(mNextEnabled);

		if (mNextEnabled)
		{
			nextDrawable.setColorFilter(null);
			nextDrawable.setAlpha(255);
			nextMenuItem.setIcon(nextDrawable);
		}
		else
		{
			nextMenuItem.setIcon(GenUtils.convertToGrayscale(nextDrawable, 60));
		}
		return false;
	}

	public void setNextEnabled(boolean enabled)
	{
		mNextEnabled = enabled;
	}
}
