/*
 * Fills the inherited GPU usage chart with a GPU usage line series and then reports completion.
 * loadChart hands the series to the UI thread, where gpuChartLoaded styles the chart, adds the
 * series and sets the first view. A one-count latch makes loadChart wait for that UI work before
 * it marks the charts loaded and calls the listener.
 */
package com.lorvedex.metricscollector.chart;

import android.app.Activity;
import android.app.FragmentManager;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.interfaces.ChartsDataLoadedListener;
import com.lorvedex.metricscollector.utils.GenUtils;
import com.shinobicontrols.charts.DateRange;
import com.shinobicontrols.charts.DateTimeAxis;
import com.shinobicontrols.charts.LineSeries;
import com.shinobicontrols.charts.LineSeriesStyle;
import com.shinobicontrols.charts.NumberAxis;
import com.shinobicontrols.charts.NumberRange;
import com.shinobicontrols.charts.ShinobiChart;

import java.util.Date;
import java.util.concurrent.CountDownLatch;

public class QcomGpuDataChart extends GPUDataChart{
	private CountDownLatch latch;
	private LineSeries gpuSeries;

	public QcomGpuDataChart(Activity parentActivity, FragmentManager fm, ChartsDataLoadedListener parentListener){
		super(parentActivity, fm, parentListener);
	}
	
	@Override
	public void loadChart(int chartNum, Object series) {
		
		// The series arrives as an Object and is cast; a null series skips chart setup but
		// completion is still reported.
		gpuSeries = (LineSeries)series;
		
		if (gpuSeries != null){
			
			latch = new CountDownLatch(1);
			
			getParentActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {

					gpuChartLoaded(gpuSeries);
				}
			});
		}
		
		// The latch is created only when a series was given, so on a first call with null there is
		// nothing to wait for.
		if (latch != null){
			try {
				latch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		setChartsLoaded(true);
		getListener().chartsLoaded(8);
	}
	
	private void gpuChartLoaded(LineSeries series){
		
		ShinobiChart chart = getGpuUsageChart();
		
		if (chart != null){
			
			// The y axis spans 0 to 105, so a usage of 100 stays inside the plot.
			NumberRange range = new NumberRange(0.0,105.0);
			NumberAxis yAxis = new NumberAxis(range);
			DateTimeAxis xAxis = new DateTimeAxis();
			
			String title = getParentActivity().getString(R.string.gpu_usage);
			String yTitle = getParentActivity().getString(R.string.aggusage) + " (%)";
			String xTitle = getParentActivity().getString(R.string.timeinmins);
			
			GenUtils.stylechart(chart, yAxis, xAxis, title, yTitle, xTitle);
			GenUtils.setLegendOnChart(chart, true);
			
			series.setTitle(getParentActivity().getString(R.string.gpu_usage));
			series.setCrosshairEnabled(true);
			
			// Add series and configure it
			chart.addSeries(series);			
			
			LineSeriesStyle style = series.getStyle();
			// Doubles the series' current line width.
			style.setLineWidth(style.getLineWidth() * 2);
			
			GenUtils.updateDateFormatSessionLongerOneHour(xAxis);
			
			DateRange dr = (DateRange) xAxis.getDataRange();
			
			Date upperBound = dr.getMaximum();
			
			//show only the first 50 seconds initially if the data is longer
			if(upperBound.getTime() > 50000){
				// When the data runs past 50 000 ms, only the span from 1 ms to 50 000 ms is shown
				// at first.
				xAxis.requestCurrentDisplayedRange(new Date(1),new Date(50000));
			}
				
			chart.redrawChart();
		}
		
		// Counted down even when no chart is found, so loadChart is not left waiting on a missing
		// chart.
		latch.countDown();
	}
}
