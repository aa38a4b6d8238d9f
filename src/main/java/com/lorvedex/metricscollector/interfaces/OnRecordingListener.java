/*
 * Callback reporting a recording hook's success, a message and a path.
 */
package com.lorvedex.metricscollector.interfaces;

public interface OnRecordingListener {
    void onRecordingHookResult(boolean isSuccessful, String message, String path);
}
