/*
 * Data-free signal that CPU usage data has been written.
 */
package com.lorvedex.metricscollector.interfaces;

public interface NewCpuUsageWriterListener {

    void cpuUsageWritten();
}
