package com.lorvedex.metricscollector.interfaces;

/**
 * Notified when a device's box is toggled; checked is the new state.
 */
public interface IBoxCheckedListener {
	public void boxChecked(boolean checked, String deviceName);
}
