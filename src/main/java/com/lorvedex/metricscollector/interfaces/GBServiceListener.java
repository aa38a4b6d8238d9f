package com.lorvedex.metricscollector.interfaces;

import android.content.Context;

import com.lorvedex.metricscollector.utils.GBServiceDiscovery;

import java.util.List;

/**
 * Callbacks around one service discovery run, plus the context it uses.
 */
public interface GBServiceListener {
	public void discoveryStarted();

	public void discoveryCompleted(List<GBServiceDiscovery.Service> services);

	public Context getContext();
}
