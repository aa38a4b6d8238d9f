/*
 * Callback delivering the LogInfo list loaded for one package, which it names by package name.
 */
package com.lorvedex.metricscollector.interfaces;

import com.lorvedex.metricscollector.dataclasses.LogInfo;

import java.util.ArrayList;

public interface ISingleAppLogsLoadedListener {
    void appLogsLoaded(String packageName, ArrayList<LogInfo> logsList);
}
