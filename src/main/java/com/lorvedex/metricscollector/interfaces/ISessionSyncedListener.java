/*
 * Data-free signal that a session sync has completed.
 */
package com.lorvedex.metricscollector.interfaces;

public interface ISessionSyncedListener {
    void onSessionSynced();
}
