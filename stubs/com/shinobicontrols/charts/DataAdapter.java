// Stand-in for com.shinobicontrols.charts.DataAdapter (ShinobiCharts for Android, not served by any registry):
// the ordered data points of a series.
package com.shinobicontrols.charts;

import java.util.ArrayList;
import java.util.List;

public abstract class DataAdapter<Tx, Ty> {
	final List<DataPoint<Tx, Ty>> points = new ArrayList<DataPoint<Tx, Ty>>();

	public DataPoint<Tx, Ty> get(int index) {
		return points.get(index);
	}

	public int size() {
		return points.size();
	}

	public boolean isEmpty() {
		return points.isEmpty();
	}
}
