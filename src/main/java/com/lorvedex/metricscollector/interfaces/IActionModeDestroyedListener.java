/*
 * Callback reporting that an action mode ended, together with one integer value.
 */
package com.lorvedex.metricscollector.interfaces;

public interface IActionModeDestroyedListener {
    void actionModeDestroyed(int nr);
}
