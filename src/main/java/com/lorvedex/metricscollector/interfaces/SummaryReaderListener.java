/*
 * Callback delivering a read Summary paired with a LogInfo in a single call.
 */
package com.lorvedex.metricscollector.interfaces;

import com.lorvedex.metricscollector.dataclasses.LogInfo;
import com.lorvedex.metricscollector.dataclasses.Summary;

public interface SummaryReaderListener {
    void summaryLoaded(LogInfo logInfo, Summary summary);
}
