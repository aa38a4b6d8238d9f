/*
 * Callback delivering a loaded dashboard icon Drawable for a package name.
 */
package com.lorvedex.metricscollector.interfaces;

import android.graphics.drawable.Drawable;

public interface IDashIconLoadedListener {

    void dashIconLoaded(String packageName, Drawable drawable);

}
