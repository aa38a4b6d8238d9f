/*
 * Callback delivering relative timestamps, CPU load values and benchmark integers together in one
 * call.
 */
package com.lorvedex.metricscollector.interfaces;

import java.util.ArrayList;
import java.util.List;

public interface CPUStatesLoadedListener {
    void cpuStatesLoaded(List<Long> relative, ArrayList<Float> cpuLoad, List<Integer> benchmark);
}
