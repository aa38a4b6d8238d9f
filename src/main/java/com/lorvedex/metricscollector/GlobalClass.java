package com.lorvedex.metricscollector;

import android.app.Application;

/**
 * The application object. It keeps the root shell process that launched the helper daemon, so the
 * process stays referenced for the app's lifetime.
 */
public class GlobalClass extends Application {

	private Process process;

	public void setProcess(Process process) {
		this.process = process;
	}
}
