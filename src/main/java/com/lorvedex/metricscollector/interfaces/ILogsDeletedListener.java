/*
 * Reports per-package log deletion with a cleared flag, plus a separate dashboard-items-deleted
 * signal.
 */
package com.lorvedex.metricscollector.interfaces;

public interface ILogsDeletedListener {
    void logsDeleted(String packageName, boolean clearedId);
    void dashItemsDeleted();
}
