/*
 * Callback reporting a package's install status, passed as a string rather than a boolean.
 */
package com.lorvedex.metricscollector.interfaces;

public interface IInstallStatusChangedListener {
    void installStatusChanged(String packageName, String installed);
}
