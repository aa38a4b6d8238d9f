package com.lorvedex.metricscollector.interfaces;

/**
 * Reports the login outcome and whether the user should be prompted.
 */
public interface TransparentLoginListener {
	public void transparentLoginFinished(boolean success, boolean promptForLogin);
}
