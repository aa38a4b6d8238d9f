package com.lorvedex.metricscollector.interfaces;

/**
 * Both buttons report only the package name; because there are two methods, a lambda cannot
 * implement it.
 */
public interface LateralButtonsPressedListener  {
    void downloadPressed(String packageName);
    void playButtonPressed(String packageName);
}
