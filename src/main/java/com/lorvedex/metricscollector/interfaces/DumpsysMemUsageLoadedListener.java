/*
 * Two callbacks: one hands over a DumpMemValues object, the other an integer memory average.
 */
package com.lorvedex.metricscollector.interfaces;

import com.lorvedex.metricscollector.utils.DumpMemValues;

public interface DumpsysMemUsageLoadedListener {
    void dumpsysMemUsageLoaded(DumpMemValues memUsage);
    void dumpsysMemAvgLoaded(int memAverage);
}
