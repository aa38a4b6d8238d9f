package com.lorvedex.metricscollector.interfaces;

/**
 * Notified when the button leading to the next fragment is pressed.
 */
public interface OnNextFragmentPressedListener {
	public void buttonPressed();
}
