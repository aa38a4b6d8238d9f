package com.lorvedex.metricscollector;

/**
 * Build switches. Change the boolean values and build a new apk.
 */
public class VersionsConstants {
	
	/**
	 * These are compile-time constants, so Java copies them into every class that reads them; a
	 * change needs a full rebuild.
	 */
	public static final boolean ENABLE_PRIVATE_SERVER = false;
	
	public static final boolean ENABLE_PRO_FEATURES = false;
	
	public static final boolean PUBLIC_VERSION = true;
	
	public static final boolean TRIAL_VERSION = false;

}
