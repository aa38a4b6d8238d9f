// Stand-in for com.shinobicontrols.charts.Axis (ShinobiCharts for Android, not served by any registry):
// one axis of a chart. It keeps the ranges asked of it; its data range is computed from the series on its chart.
package com.shinobicontrols.charts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Date;

public abstract class Axis<T> {
	ShinobiChart chart;
	boolean horizontal;
	String title;
	Range<T> defaultRange;
	Double shownMin, shownMax;
	boolean rangePreservedOnUpdate;
	private double[] shown = {0, 1};
	private Rect plot = new Rect();

	abstract Range<T> range(double min, double max);

	abstract String label(double value);

	public void setTitle(String title) {
		this.title = title;
	}

	/** The smallest and largest value of this axis' direction over every series on the chart; null without data. */
	public Range<T> getDataRange() {
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		if (chart != null) {
			for (Series<?> s : chart.getSeries()) {
				DataAdapter<?, ?> adapter = s.getDataAdapter();
				for (int i = 0; adapter != null && i < adapter.size(); i++) {
					DataPoint<?, ?> p = adapter.get(i);
					double v = value(horizontal ? p.getX() : p.getY());
					if (!Double.isNaN(v)) {
						min = Math.min(min, v);
						max = Math.max(max, v);
					}
				}
			}
		}
		return min > max ? null : range(min, max);
	}

	public void setDefaultRange(Range<T> range) {
		this.defaultRange = range;
	}

	public void requestCurrentDisplayedRange(T minimum, T maximum) {
		shownMin = value(minimum);
		shownMax = value(maximum);
	}

	public void setCurrentDisplayedRangePreservedOnUpdate(boolean preserved) {
		this.rangePreservedOnUpdate = preserved;
	}

	static double value(Object v) {
		if (v instanceof Date)
			return ((Date) v).getTime();
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		return Double.NaN;
	}

	/** Shown range: the one requested, else the default, else the data range. */
	double[] displayed() {
		double[] r = {0, 1};
		if (shownMin != null) {
			r = new double[] {shownMin, shownMax};
		} else if (defaultRange != null) {
			r = new double[] {value(defaultRange.getMinimum()), value(defaultRange.getMaximum())};
		} else {
			Range<T> data = getDataRange();
			if (data != null)
				r = new double[] {value(data.getMinimum()), value(data.getMaximum())};
		}
		if (!(r[1] > r[0]))
			r[1] = r[0] + 1;
		return r;
	}

	void layout(Rect plot) {
		this.plot = plot;
		this.shown = displayed();
	}

	float pixel(Object v) {
		double f = (value(v) - shown[0]) / (shown[1] - shown[0]);
		return horizontal ? (float) (plot.left + f * plot.width()) : (float) (plot.bottom - f * plot.height());
	}

	/** Moves the shown range by a drag of dx pixels. */
	void pan(float dx) {
		double span = shown[1] - shown[0];
		double shift = -dx / Math.max(1, plot.width()) * span;
		shownMin = shown[0] + shift;
		shownMax = shown[1] + shift;
		shown = new double[] {shownMin, shownMax};
	}

	double tickStep(double span) {
		double raw = span / 5;
		double mag = Math.pow(10, Math.floor(Math.log10(raw)));
		double n = raw / mag;
		return (n < 2 ? 2 : n < 5 ? 5 : 10) * mag;
	}

	void draw(Canvas c, Paint p, float d) {
		double step = tickStep(shown[1] - shown[0]);
		int ticks = 0;
		for (double v = Math.ceil(shown[0] / step) * step; v <= shown[1] && ticks < 50; v += step, ticks++) {
			float px = pixel(v);
			String s = label(v);
			if (horizontal) {
				c.drawLine(px, plot.bottom, px, plot.bottom + 4 * d, p);
				c.drawText(s, px - p.measureText(s) / 2, plot.bottom + 16 * d, p);
			} else {
				c.drawLine(plot.left - 4 * d, px, plot.left, px, p);
				c.drawText(s, plot.left - 6 * d - p.measureText(s), px + 4 * d, p);
			}
		}
		if (title == null)
			return;
		if (horizontal) {
			c.drawText(title, plot.centerX() - p.measureText(title) / 2, plot.bottom + 30 * d, p);
		} else {
			c.save();
			c.rotate(-90, 12 * d, plot.centerY());
			c.drawText(title, 12 * d - p.measureText(title) / 2, plot.centerY(), p);
			c.restore();
		}
	}
}
