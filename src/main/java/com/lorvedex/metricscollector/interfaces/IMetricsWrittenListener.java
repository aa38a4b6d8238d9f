/*
 * Overloaded write-complete callback: one form carries no data, the other a package name and a
 * second string.
 */
package com.lorvedex.metricscollector.interfaces;

public interface IMetricsWrittenListener {
    void metricsWritten();
    void metricsWritten(String packageName, String gr);
}
