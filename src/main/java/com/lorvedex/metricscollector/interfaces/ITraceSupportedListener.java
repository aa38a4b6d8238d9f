/*
 * Callback reporting, as a boolean, whether tracing is supported.
 */
package com.lorvedex.metricscollector.interfaces;

public interface ITraceSupportedListener {

    void traceSupported(boolean supported);

}
