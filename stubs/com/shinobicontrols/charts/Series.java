// Stand-in for com.shinobicontrols.charts.Series (ShinobiCharts for Android, not served by any registry):
// a titled set of data points on a chart, with its style and the selected point.
package com.shinobicontrols.charts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public abstract class Series<T extends SeriesStyle> {
	public enum SelectionMode { NONE, POINT_SINGLE }

	final T style;
	private DataAdapter<?, ?> dataAdapter;
	ShinobiChart chart;
	String title;
	boolean crosshairEnabled;
	boolean shownInLegend = true;
	SelectionMode selectionMode = SelectionMode.NONE;
	int selectedIndex = -1;

	Series(T style) {
		this.style = style;
	}

	/** Colour of the series on its chart (the style's, else the chart's colour for it). */
	abstract int color(int chartColor);

	abstract void draw(Canvas c, Paint p, Rect plot, Axis<?> x, Axis<?> y, int chartColor, float density);

	static int or(int color, int fallback) {
		return color != 0 ? color : fallback;
	}

	public T getStyle() {
		return style;
	}

	public void setDataAdapter(DataAdapter<?, ?> dataAdapter) {
		this.dataAdapter = dataAdapter;
		selectedIndex = -1;
		if (chart != null)
			chart.postInvalidate();
	}

	public DataAdapter<?, ?> getDataAdapter() {
		return dataAdapter;
	}

	public boolean isPointSelected(int index) {
		return index == selectedIndex;
	}

	public ShinobiChart getChart() {
		return chart;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCrosshairEnabled(boolean enabled) {
		this.crosshairEnabled = enabled;
	}

	public void setSelectionMode(SelectionMode mode) {
		this.selectionMode = mode;
	}

	public void setShownInLegend(boolean shown) {
		this.shownInLegend = shown;
	}
}
