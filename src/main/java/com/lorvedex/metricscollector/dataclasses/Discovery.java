package com.lorvedex.metricscollector.dataclasses;

/**
 * App and GPU details of a session, read from its DiscoveryMessage; each is null until set.
 */
public class Discovery {

	private String appName;
	private String appPackageName;
	private String appVersion;
	private String gpuRenderer;
	private String gpuVendor;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setAppPackageName(String appPackageName) {
		this.appPackageName = appPackageName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getGpuRenderer() {
		return gpuRenderer;
	}

	public void setGpuRenderer(String gpuRenderer) {
		this.gpuRenderer = gpuRenderer;
	}

	public String getGpuVendor() {
		return gpuVendor;
	}

	public void setGpuVendor(String gpuVendor) {
		this.gpuVendor = gpuVendor;
	}
}
