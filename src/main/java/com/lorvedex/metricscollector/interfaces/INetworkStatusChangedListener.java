/*
 * Callback reporting network connectivity as one boolean each time it changes.
 */
package com.lorvedex.metricscollector.interfaces;

public interface INetworkStatusChangedListener {
    void networkConnected(boolean isConnected);
}
