package com.lorvedex.metricscollector.interfaces;

/**
 * Notified once logs have been picked for comparison.
 */
public interface ICompareLogsSelectedListener {
	public void compareLogsSelected();
}
