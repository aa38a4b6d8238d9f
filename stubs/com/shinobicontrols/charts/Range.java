// Stand-in for com.shinobicontrols.charts.Range (ShinobiCharts for Android, not served by any registry):
// a minimum and a maximum on an axis.
package com.shinobicontrols.charts;

public abstract class Range<T> {
	private final T minimum;
	private final T maximum;

	Range(T minimum, T maximum) {
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public T getMinimum() {
		return minimum;
	}

	public T getMaximum() {
		return maximum;
	}
}
