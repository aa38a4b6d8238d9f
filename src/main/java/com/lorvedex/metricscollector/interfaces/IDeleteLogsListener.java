/*
 * Callback with one data-free method, deleteLogs, for removing logs.
 */
package com.lorvedex.metricscollector.interfaces;

public interface IDeleteLogsListener {
    void deleteLogs();
}
