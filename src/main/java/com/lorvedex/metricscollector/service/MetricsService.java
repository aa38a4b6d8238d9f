package com.lorvedex.metricscollector.service;

/**
 * The recording service that CollectMetricsReceiver starts; MetricsServiceBase does the work.
 */
public class MetricsService extends MetricsServiceBase {
}
