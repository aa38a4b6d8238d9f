// Stand-in for com.shinobicontrols.charts.PieSeriesStyle (ShinobiCharts for Android, not served by any registry).
package com.shinobicontrols.charts;

public class PieSeriesStyle extends SeriesStyle {
	boolean labelsShown = true;
	int[] flavorColors;

	public void setLabelsShown(boolean labelsShown) {
		this.labelsShown = labelsShown;
	}

	public void setFlavorColors(int[] colors) {
		this.flavorColors = colors;
	}
}
