package com.lorvedex.config;

/**
 * Static external configuration
 *
 */
public class GbaConfig {

	/**
	 * The config name
	 */
	public static String CONFIG_NAME = "gbaconfig";
	
	/**
	 * The entry name in the config
	 */
	public static String CONFIG_ENTRY_NAME = "gbaconfigEnt";

	/**
	 * Exception hook, currently does nothing
	 * @param e
	 */
	public static void logException(Throwable e){
	}

}
