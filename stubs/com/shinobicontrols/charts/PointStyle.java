// Stand-in for com.shinobicontrols.charts.PointStyle (ShinobiCharts for Android, not served by any registry):
// how the points of a line series are marked (drawn by LineSeries when shown).
package com.shinobicontrols.charts;

public class PointStyle {
	boolean pointsShown;
	float radius = 3f;
	float innerRadius = 1.5f;
	int color;
	int innerColor;

	public void setPointsShown(boolean pointsShown) {
		this.pointsShown = pointsShown;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public void setInnerRadius(float innerRadius) {
		this.innerRadius = innerRadius;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setInnerColor(int innerColor) {
		this.innerColor = innerColor;
	}
}
