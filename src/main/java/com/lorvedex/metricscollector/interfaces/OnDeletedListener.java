package com.lorvedex.metricscollector.interfaces;

/**
 * Notified after a log has been deleted.
 */
public interface OnDeletedListener {
	public void logDeleted();
}
