/*
 * Drives a contextual action bar for picking logs, with a single compare action that is enabled
 * from outside through setCompEnabled. The stored flag is read only in onPrepareActionMode. There
 * it enables or disables the item and swaps its icon between a full-opacity, unfiltered version
 * and the drawable GenUtils.convertToGrayscale returns. A new flag value therefore shows once the
 * mode is prepared again, such as after ActionMode.invalidate(). A tap calls compareLogsSelected,
 * and teardown calls actionModeDestroyed with the fixed argument 3.
 */
package com.lorvedex.metricscollector.cab;

import android.graphics.drawable.Drawable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.interfaces.IActionModeDestroyedListener;
import com.lorvedex.metricscollector.interfaces.ICompareLogsSelectedListener;
import com.lorvedex.metricscollector.utils.GenUtils;

public class CompareSelectLogsCAB implements ActionMode.Callback
{
	private ICompareLogsSelectedListener mCompareLogsSelectedListener;
	private IActionModeDestroyedListener mActionModeDestroyedListener;
	private boolean mCompEnabled;

	public CompareSelectLogsCAB(ICompareLogsSelectedListener compareLogsSelectedListener,
                               IActionModeDestroyedListener actionModeDestroyedListener)
	{
		super();
		mCompareLogsSelectedListener = compareLogsSelectedListener;
		mActionModeDestroyedListener = actionModeDestroyedListener;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		boolean consumed = false;

		switch (item.getItemId())
		{
			case R.id.compmenu:
				mCompareLogsSelectedListener.compareLogsSelected();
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
		// The con_comp menu must contain compmenu with an icon, because onPrepareActionMode calls
		// getIcon and setEnabled on it without checking for null.
		mode.getMenuInflater().inflate(R.menu.con_comp, menu);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		mActionModeDestroyedListener.actionModeDestroyed(3);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		MenuItem nextMenuItem = menu.findItem(R.id.compmenu);
		Drawable nextDrawable = nextMenuItem.getIcon();
		nextMenuItem.setEnabled(mCompEnabled);

		if (mCompEnabled)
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

	public void setCompEnabled(boolean enabled)
	{
		mCompEnabled = enabled;
	}
}
