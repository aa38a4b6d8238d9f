/*
 * Data-free signal that apps were removed from the dashboard.
 */
package com.lorvedex.metricscollector.interfaces;

public interface IAppsRemovedFromDashboard {
    void appsRemoved();
}
