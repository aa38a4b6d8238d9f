/*
 * Callback reporting a socket connection together with one integer value.
 */
package com.lorvedex.metricscollector.interfaces;

public interface ISocketConnectedListener {
    void socketConnected(int nr);

}
