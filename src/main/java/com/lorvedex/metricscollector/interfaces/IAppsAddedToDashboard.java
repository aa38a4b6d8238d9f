/*
 * Data-free signal that apps were added to the dashboard.
 */
package com.lorvedex.metricscollector.interfaces;

public interface IAppsAddedToDashboard {
    void appsAdded();
}
