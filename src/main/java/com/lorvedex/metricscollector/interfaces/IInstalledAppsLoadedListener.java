/*
 * Callback delivering installed apps as a map from string key to App object.
 */
package com.lorvedex.metricscollector.interfaces;

import com.lorvedex.metricscollector.dataclasses.App;

import java.util.HashMap;

public interface IInstalledAppsLoadedListener {
    void installedAppsLoaded(HashMap<String, App> appDanove);
}
