// Stand-in for com.shinobicontrols.charts.Legend (ShinobiCharts for Android, not served by any registry):
// the chart's list of series titles; ShinobiChart draws it when it is visible.
package com.shinobicontrols.charts;

import android.view.View;

public class Legend {
	public enum Position { TOP_LEFT, TOP_RIGHT }

	Position position = Position.TOP_RIGHT;
	int visibility = View.GONE;

	public void setPosition(Position position) {
		this.position = position;
	}

	public void setVisibility(int visibility) {
		this.visibility = visibility;
	}
}
