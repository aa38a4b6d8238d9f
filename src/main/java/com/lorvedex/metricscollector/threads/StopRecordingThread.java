/*
 * Adds a native stopMain and delegates consumeMinutes to StopRecordingThreadBase without change.
 */
package com.lorvedex.metricscollector.threads;

import com.lorvedex.metricscollector.utils.ServerResponse;

public class StopRecordingThread extends StopRecordingThreadBase
{
    native public void stopMain();

    protected ServerResponse consumeMinutes()
    {
        return super.consumeMinutes();
    }
}
