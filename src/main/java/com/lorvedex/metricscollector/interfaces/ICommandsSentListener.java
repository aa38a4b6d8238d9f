/*
 * Data-free signal that commands have been sent.
 */
package com.lorvedex.metricscollector.interfaces;

public interface ICommandsSentListener {
    void commandsSent();
}
