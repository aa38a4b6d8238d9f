/*
 * Callback delivering a loaded battery summary as a minute count and a status string.
 */
package com.lorvedex.metricscollector.interfaces;

public interface BatInfoLoadedListener {
    void batInfoLoaded(int batMinutes, String batStatus);
}
