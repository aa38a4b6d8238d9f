/*
 * Delivers memory usage with relative timestamps, per-application integer lists and a boxed
 * install flag that may be null; separately delivers an integer median.
 */
package com.lorvedex.metricscollector.interfaces;

import java.util.ArrayList;

public interface MemUsageLoadedListener {
    void memUsageLoaded(ArrayList<Long> memUsage, ArrayList<Long> relativeTimestamp, ArrayList<ArrayList<Integer>> application, Boolean isInstalled);
    void memMedianLoaded(int memMedian);
}
