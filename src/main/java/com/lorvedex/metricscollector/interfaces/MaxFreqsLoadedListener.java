/*
 * Callback delivering CPU maximum frequencies packed into one string.
 */
package com.lorvedex.metricscollector.interfaces;

public interface MaxFreqsLoadedListener {
    void cpuMaxFreqsLoaded(String maxFreqs);
}
