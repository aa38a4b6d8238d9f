/*
 * Holds a count with a timestamp, both set through the constructor's setter calls, plus active and
 * visible flags that start false and are visible to the whole package.
 */
package com.lorvedex.metrics;

public class Counters {
	
	boolean active;
	boolean visible;
	private int count;
	private long timestamp;
	
	public Counters( long timestamp, int count ) {
		setTimestamp( timestamp );
		setCount( count );
	}
	
	public int getCount() {
		return count;
	}
	public void setCount( int count ) {
		this.count = count;
	}
	public void setTimestamp( long timestamp ) {
		this.timestamp = timestamp;
	}
	public void setActive( boolean active ) {
		this.active = active;
	}
	public void setVisible( boolean visible ) {
		this.visible = visible;
	}

}
