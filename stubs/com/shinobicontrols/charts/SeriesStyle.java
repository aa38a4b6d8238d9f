// Stand-in for com.shinobicontrols.charts.SeriesStyle (ShinobiCharts for Android, not served by any registry):
// the fill of a line or column series. A colour of 0 means "not set": the chart's own colour for the series is used.
package com.shinobicontrols.charts;

public abstract class SeriesStyle {
	public enum FillStyle { NONE, FLAT, GRADIENT }

	FillStyle fillStyle = FillStyle.NONE;
	int areaColor;
	int areaColorGradient;
	int areaColorBelowBaseline;
	int areaColorGradientBelowBaseline;

	public void setFillStyle(FillStyle fillStyle) {
		this.fillStyle = fillStyle;
	}

	public void setAreaColor(int color) {
		this.areaColor = color;
	}

	public void setAreaColorGradient(int color) {
		this.areaColorGradient = color;
	}

	public void setAreaColorBelowBaseline(int color) {
		this.areaColorBelowBaseline = color;
	}

	public void setAreaColorGradientBelowBaseline(int color) {
		this.areaColorGradientBelowBaseline = color;
	}
}
