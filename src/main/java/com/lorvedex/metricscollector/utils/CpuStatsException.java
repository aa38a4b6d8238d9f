/*
 * An unchecked exception, built with or without a message, that callers need not declare.
 */
package com.lorvedex.metricscollector.utils;

public class CpuStatsException extends RuntimeException {

	public CpuStatsException (){
		
	}
	
	public CpuStatsException(String msg) {
		super(msg);
	}

}
