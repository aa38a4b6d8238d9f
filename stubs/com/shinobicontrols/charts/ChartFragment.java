// Stand-in for com.shinobicontrols.charts.ChartFragment (ShinobiCharts for Android, not served by any registry):
// a framework Fragment whose view is its ShinobiChart.
package com.shinobicontrols.charts;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ChartFragment extends Fragment {
	private ShinobiChart chart;

	public ShinobiChart getShinobiChart() {
		if (chart == null && getActivity() != null)
			chart = new ShinobiChart(getActivity());
		return chart;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (chart == null)
			chart = new ShinobiChart(inflater.getContext());
		return chart;
	}
}
