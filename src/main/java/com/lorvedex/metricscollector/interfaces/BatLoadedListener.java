/*
 * Callback delivering battery data as four lists: levels, temperatures, and raw and relative
 * timestamps, all in one call.
 */
package com.lorvedex.metricscollector.interfaces;

import java.util.ArrayList;

public interface BatLoadedListener {
    void batLoaded(ArrayList<Integer> bat, ArrayList<Float> batTemp, ArrayList<Long> batTS, ArrayList<Long> tsRelative);
}
