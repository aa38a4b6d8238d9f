/*
 * Callback delivering an app's icon Drawable, keyed by its package name.
 */
package com.lorvedex.metricscollector.interfaces;

import android.graphics.drawable.Drawable;

public interface IAppIconLoadedListener {
    void appIconLoaded(String pkgName, Drawable icon);
}
