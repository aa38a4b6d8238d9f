/*
 * Callback reporting a running daemon together with one integer value.
 */
package com.lorvedex.metricscollector.interfaces;

public interface IDaemonRunningListener {

    void daemonRunning(int nr);

}
