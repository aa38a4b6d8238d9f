/*
 * Callback delivering a single integer battery average once statistics are loaded.
 */
package com.lorvedex.metricscollector.interfaces;

public interface BatStatsLoadedListener {
    void batStatsLoaded(int BatAvg);
}
