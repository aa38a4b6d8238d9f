/*
 * Delivers GPU data through two overloaded gpuUsageLoaded methods, told apart by their parameter
 * lists, plus a float median and a list of Long timestamps.
 */
package com.lorvedex.metricscollector.interfaces;

import java.util.ArrayList;

public interface GPUUsageLoadedListener {
    void gpuUsageLoaded(ArrayList<Float> rawTimestamp, ArrayList<Long> relativeTimestamp);
    void gpuMedianLoaded(float median);
    void gpuUsageLoaded(ArrayList<Float> gpuFreqMax, ArrayList<Float> gpuLoadEstimated, ArrayList<Integer> states, ArrayList<Float> gpuLoadMax, ArrayList<Long> relative);
    void gpuRelativeTSLoaded(ArrayList<Long> rawTimestamp);
}
