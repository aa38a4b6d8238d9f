// Stand-in for com.shinobicontrols.charts.DataPoint (ShinobiCharts for Android, not served by any registry):
// one x/y value pair of a series.
package com.shinobicontrols.charts;

public class DataPoint<Tx, Ty> {
	private final Tx x;
	private final Ty y;

	public DataPoint(Tx x, Ty y) {
		this.x = x;
		this.y = y;
	}

	public Tx getX() {
		return x;
	}

	public Ty getY() {
		return y;
	}
}
