/*
 * Platform enum in which each constant carries a display label.
 */
package com.lorvedex.platform;

public class PlatformTypes {
	
	public enum Platform { ANDROID("Android"), IOS("iOS"), UNKNOWN("Unknown"); 
		String label;
		Platform(String label) { this.label = label; }
	}
	
}
