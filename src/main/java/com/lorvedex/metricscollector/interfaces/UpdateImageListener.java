/*
 * Callback handing over an updated Bitmap.
 */
package com.lorvedex.metricscollector.interfaces;

import android.graphics.Bitmap;

public interface UpdateImageListener {
    void bitmapUpdated(Bitmap src);
}
