/*
 * Callback handing over one loaded CpuUsageData object.
 */
package com.lorvedex.metricscollector.interfaces;

import com.lorvedex.metricscollector.dataclasses.CpuUsageData;

public interface CpuUsageDataLoadedListener {

    void cpuUsageDataLoaded(CpuUsageData cpuUsage);
}
