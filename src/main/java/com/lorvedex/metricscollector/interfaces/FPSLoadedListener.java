/*
 * Delivers frame-rate samples with raw and relative timestamps, and separately a median, a
 * percentile map keyed by integer and a deviation array.
 */
package com.lorvedex.metricscollector.interfaces;

import java.util.ArrayList;
import java.util.HashMap;

public interface FPSLoadedListener {
    void fpsLoaded(ArrayList<Integer> fps, ArrayList<Long> rawTimestamp, ArrayList<Long> relativeTimestamp);
    void fpsMedianAndDeviation(int magicNumber, int median, HashMap<Integer, Double> percentiles, double[] deviation);

}
