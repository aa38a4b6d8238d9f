/*
 * One method passes an integer result with untyped data, the other reports the index of a page
 * whose charts loaded.
 */
package com.lorvedex.metricscollector.interfaces;

public interface ChartsDataLoadedListener {
    void dataLoaded(int results, Object arrayData);
    void chartsLoaded(int pageIndex);
}
