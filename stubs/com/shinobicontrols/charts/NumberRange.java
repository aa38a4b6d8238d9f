// Stand-in for com.shinobicontrols.charts.NumberRange (ShinobiCharts for Android, not served by any registry).
package com.shinobicontrols.charts;

public class NumberRange extends Range<Double> {

	public NumberRange(Double minimum, Double maximum) {
		super(minimum, maximum);
	}
}
