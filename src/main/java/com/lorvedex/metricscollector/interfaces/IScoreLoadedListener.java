/*
 * Callback delivering a float score and an iteration count for a string identifier.
 */
package com.lorvedex.metricscollector.interfaces;

public interface IScoreLoadedListener {
    void scoreLoaded(String apId, float score, int iterations);
}
