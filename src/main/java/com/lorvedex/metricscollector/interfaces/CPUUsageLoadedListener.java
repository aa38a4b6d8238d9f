/*
 * Only cpuUsageLoaded carries data, a CpuUsageData object; the other three methods are bare
 * signals that a median, per-core usage or relative timestamps are ready.
 */
package com.lorvedex.metricscollector.interfaces;

import com.lorvedex.metricscollector.dataclasses.CpuUsageData;

public interface CPUUsageLoadedListener {
    void cpuUsageLoaded(CpuUsageData cpuUsageData);
    void cpuMedianLoaded();
    void cpuCoresUsageLoaded();
    void cpuRelativeTSLoaded();
}
