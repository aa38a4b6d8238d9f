/*
 * Callback delivering App entries that have data, together with the list of installed package
 * names.
 */
package com.lorvedex.metricscollector.interfaces;

import com.lorvedex.metricscollector.dataclasses.App;

import java.util.ArrayList;
import java.util.List;

public interface IAppsWithDataLoadedListener {
    void appsWithDataLoaded(List<App> dashData, ArrayList<String> installedPackages);
}
