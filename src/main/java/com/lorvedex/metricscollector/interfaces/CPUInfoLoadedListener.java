/*
 * Callback delivering static CPU details: name, processor string, core count, and minimum and
 * maximum frequency.
 */
package com.lorvedex.metricscollector.interfaces;

public interface CPUInfoLoadedListener {
    void cpuInfoLoaded(String cpuName, String processor, int cores, float minFreq, float maxFreq);
}
