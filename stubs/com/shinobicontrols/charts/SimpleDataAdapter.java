// Stand-in for com.shinobicontrols.charts.SimpleDataAdapter (ShinobiCharts for Android, not served by any registry):
// a data adapter that the caller fills point by point.
package com.shinobicontrols.charts;

public class SimpleDataAdapter<Tx, Ty> extends DataAdapter<Tx, Ty> {

	public void add(DataPoint<Tx, Ty> point) {
		points.add(point);
	}
}
