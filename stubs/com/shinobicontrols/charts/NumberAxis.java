// Stand-in for com.shinobicontrols.charts.NumberAxis (ShinobiCharts for Android, not served by any registry).
package com.shinobicontrols.charts;

import java.text.DecimalFormat;

public class NumberAxis extends Axis<Double> {
	Double majorTickFrequency;
	Double minorTickFrequency;

	public NumberAxis() {
	}

	public NumberAxis(NumberRange defaultRange) {
		setDefaultRange(defaultRange);
	}

	public void setMajorTickFrequency(Double frequency) {
		this.majorTickFrequency = frequency;
	}

	public void setMinorTickFrequency(Double frequency) {
		this.minorTickFrequency = frequency;
	}

	@Override
	Range<Double> range(double min, double max) {
		return new NumberRange(min, max);
	}

	@Override
	String label(double value) {
		return new DecimalFormat("0.#").format(value);
	}

	@Override
	double tickStep(double span) {
		return majorTickFrequency != null && majorTickFrequency > 0 ? majorTickFrequency : super.tickStep(span);
	}
}
