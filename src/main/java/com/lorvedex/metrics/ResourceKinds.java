/*
 * Namespace for the four-value ResourceKind enum that DeviceRecord stores.
 */
package com.lorvedex.metrics;

public class ResourceKinds {
	public enum ResourceKind { IMG, OTHER, NOT_SUPPORTED, NOT_FOUND }	
}
