package com.lorvedex.metricscollector.interfaces;

/**
 * Notified once the user has chosen apps to compare.
 */
public interface IAppsCompareSelectedListener {
	public void appsSelectedForCompare();
}
