/*
 * Data-free signal that app records have been written.
 */
package com.lorvedex.metricscollector.interfaces;

public interface IAppsWrittenListener {
    void appsWritten();
}
