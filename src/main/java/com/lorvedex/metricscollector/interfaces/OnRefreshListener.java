package com.lorvedex.metricscollector.interfaces;

import android.view.View;

/**
 * Receives the view from which the refresh was requested.
 */
public interface OnRefreshListener {
	public void onRefresh(View v);
}
