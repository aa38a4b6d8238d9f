/*
 * Contract for a chart page: report whether it is loaded, animate its charts, and load data
 * selected by an integer.
 */
package com.lorvedex.metricscollector.interfaces;

public interface PageChart {
    boolean areChartsLoaded();

    void animateCharts();

    void loadChart(int arrayToLoad, Object pairArrayData);
}
