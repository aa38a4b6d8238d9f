package com.lorvedex.metricscollector.interfaces;

/**
 * Each button reports only the package name; because there are several methods, a lambda cannot
 * implement it.
 */
public interface LateralButtonsPressedListener  {
    void downloadPressed(String packageName);
    void playButtonPressed(String packageName);
    void chartButtonPressed(String packageName);
}
