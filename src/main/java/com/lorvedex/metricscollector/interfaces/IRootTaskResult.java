/*
 * Callback for a root task outcome: a success flag, an overlay choice and a don't-show-again flag.
 */
package com.lorvedex.metricscollector.interfaces;

public interface IRootTaskResult {
    void result(boolean hasSucceed, boolean useOverlay, boolean dontShowAgain);
}
