// Stand-in for com.shinobicontrols.charts.LineSeriesStyle (ShinobiCharts for Android, not served by any registry).
package com.shinobicontrols.charts;

public class LineSeriesStyle extends SeriesStyle {
	float lineWidth = 1f;
	int lineColor;
	int areaLineColor;
	final PointStyle pointStyle = new PointStyle();

	public float getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void setLineColor(int color) {
		this.lineColor = color;
	}

	public void setAreaLineColor(int color) {
		this.areaLineColor = color;
	}

	public PointStyle getPointStyle() {
		return pointStyle;
	}
}
