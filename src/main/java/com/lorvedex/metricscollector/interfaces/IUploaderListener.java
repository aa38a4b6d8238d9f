/*
 * Callback passing upload progress as a long so a sync dialog can be refreshed.
 */
package com.lorvedex.metricscollector.interfaces;

public interface IUploaderListener {
    void updateSyncDialog(long progress);
}
