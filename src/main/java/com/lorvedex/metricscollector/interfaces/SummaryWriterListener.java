/*
 * Callback after a summary write, passing an id, a path, the Summary, a float score and the server
 * response.
 */
package com.lorvedex.metricscollector.interfaces;

import com.lorvedex.metricscollector.dataclasses.Summary;
import com.lorvedex.metricscollector.utils.ServerResponse;

public interface SummaryWriterListener {
    void summaryWritten(String id, String path, Summary summary, float score, ServerResponse serverResp);
}
