/*
 * Delivers per-core on/off states and frequencies with raw timestamps through one method, and
 * relative timestamps through a separate one.
 */
package com.lorvedex.metricscollector.interfaces;

import java.util.ArrayList;

public interface CPUFrequencyLoadedListener {
    void cpuFrequencyLoaded(ArrayList<ArrayList<Boolean>> coreStates, ArrayList<ArrayList<Float>> cpuFrequency, ArrayList<Long> rawTimestamp);
    void cpuFreqRelativeTSLoaded(ArrayList<Long> relativeTimestamp);
}
