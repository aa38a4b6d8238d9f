/*
 * Callback reporting, as a single boolean, whether writing assets succeeded.
 */
package com.lorvedex.metricscollector.interfaces;

public interface IAssetsWrittenListener {
    void assetsWritten(boolean success);
}
