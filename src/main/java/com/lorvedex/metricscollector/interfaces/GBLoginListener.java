/*
 * Login outcome callback with separate methods for success and failure, neither carrying data.
 */
package com.lorvedex.metricscollector.interfaces;

public interface GBLoginListener {
    void onLoginSuccess();
    void onLoginFailure();
}
