/*
 * Mutable holder of two doubles, written through setX and setY.
 */
package com.lorvedex.metrics;

public class DoublePair {
	
	private double x;
	private double y;
	
	public void setX( double x ) {
		this.x = x;
	}
	public void setY( double y ) {
		this.y = y;
	}

}
