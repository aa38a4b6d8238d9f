/*
 * Mutable record of device and software details that other code fills through setters. Only
 * getPlatform reads state back. It derives the platform from the osName string, so setOsName and
 * setPlatformName both feed it, and the value passed to setPlatform does not change its result.
 */
package com.lorvedex.metrics;

import com.lorvedex.platform.PlatformTypes;

public class DeviceRecord {
	
	private String brand;
	private String model;
	private String osVersion;
	private String osName;
	private String deviceId;
	private String sdkVersion;
	private String locale;
	private PlatformTypes.Platform platform;
	private ResourceKinds.ResourceKind resourceKind;
	private String manufacturer;
	private String deviceName;
	private String serial;
	private String cpuName;

	public void setBrand( String value ) {
		this.brand = value;
	}
	public void setModel( String value ) {
		this.model = value;
	}
	public void setOsVersion( String value ) {
		this.osVersion = value;
	}
	public void setOsName( String value ) {
		this.osName = value;
	}
	public void setDeviceId( String value ) {
		this.deviceId = value;
	}
	public void setSdkVersion( String value ) {
		this.sdkVersion = value;
	}
	public void setLocale( String value ) {
		this.locale = value;
	}
	public void setResourceKind( ResourceKinds.ResourceKind value ) {
		this.resourceKind = value;
	}

	/**
	 * Gives IOS only when osName is exactly "Apple", matched case-sensitively; any other text
	 * gives ANDROID, so UNKNOWN never comes from here. A name must be set first, because a null
	 * osName throws NullPointerException.
	 */
	public PlatformTypes.Platform getPlatform() {
		return this.osName.contentEquals("Apple") ? PlatformTypes.Platform.IOS : PlatformTypes.Platform.ANDROID;
	}
	public void setPlatform( PlatformTypes.Platform platform ) {
		this.platform = platform;
	}	
	public void setManufacturer( String value ) {
		this.manufacturer = value;
	}
	public void setDeviceName( String value ) {
		this.deviceName = value;
	}
	public void setSerial( String value ) {
		this.serial = value;
	}
	public void setCpuName( String value ) {
		this.cpuName = value;
	}
	/**
	 * The platform name is what getPlatform reads.
	 */
	public void setPlatformName( String value ) {
		this.osName = value;
	}
	/**
	 * Writes the same field as setResourceKind, so whichever of the two runs last wins.
	 */
	public void setGpuKind( ResourceKinds.ResourceKind value ) {
		this.resourceKind = value;
	}
}
