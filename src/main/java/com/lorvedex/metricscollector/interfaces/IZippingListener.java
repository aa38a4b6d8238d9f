/*
 * Callback passing zip progress as an integer so a progress bar can be updated.
 */
package com.lorvedex.metricscollector.interfaces;

public interface IZippingListener {
    void updateZipBar(int value);
}
