/*
 * Builds the resources page of the chart screen: a CPU and GPU info header, plus a CPU usage chart
 * and a GPU usage chart that appear only when the activity's flags allow them. The constructor
 * wires the views, hides the parts that are off, counts the charts still expected and starts
 * background threads that read CPU info and discovery data for the log file. Those threads and the
 * chart data loaders call back on their own threads, and each callback hands its UI work to the
 * activity's UI thread. loadChart blocks its caller on a latch until the matching chart has been
 * styled and filled, then reports to the listener once every expected chart has arrived.
 */
package com.lorvedex.metricscollector.chart;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvedex.metricscollector.Constants;
import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.activities.ChartActivity;
import com.lorvedex.metricscollector.dataclasses.Discovery;
import com.lorvedex.metricscollector.interfaces.CPUInfoLoadedListener;
import com.lorvedex.metricscollector.interfaces.ChartsDataLoadedListener;
import com.lorvedex.metricscollector.interfaces.DiscoveryReaderListener;
import com.lorvedex.metricscollector.interfaces.PageChart;
import com.lorvedex.metricscollector.threads.CPUInfoLoaderThread;
import com.lorvedex.metricscollector.threads.DiscoveryReaderThread;
import com.lorvedex.metricscollector.utils.GenUtils;
import com.shinobicontrols.charts.ChartFragment;
import com.shinobicontrols.charts.Crosshair;
import com.shinobicontrols.charts.DataPoint;
import com.shinobicontrols.charts.DateRange;
import com.shinobicontrols.charts.DateTimeAxis;
import com.shinobicontrols.charts.LineSeries;
import com.shinobicontrols.charts.LineSeriesStyle;
import com.shinobicontrols.charts.NumberAxis;
import com.shinobicontrols.charts.NumberRange;
import com.shinobicontrols.charts.ShinobiChart;

import java.util.Date;
import java.util.concurrent.CountDownLatch;

/**
 * Serves as the page chart for resource metrics and as the listener for the CPU info and discovery
 * reader threads; both crosshair callbacks have empty bodies.
 */
public class ResourcesDataChart implements CPUInfoLoadedListener, DiscoveryReaderListener, PageChart,
		ShinobiChart.OnCrosshairActivationStateChangedListener, ShinobiChart.OnTrackingInfoChangedForCrosshairListener {

	/**
	 * Set to true only in loadChart, once count reaches chartsToLoad, and read through
	 * areChartsLoaded.
	 */
	private boolean chartsLoaded;
	/**
	 * chartsToLoad is 0, 1 or 2: one for the GPU chart if either GPU flag is on, and one for the
	 * CPU chart. count grows by one for each loadChart call with id 4 or 8.
	 */
	private int chartsToLoad, count;
	private ChartActivity parentActivity;
	private ChartsDataLoadedListener listener;
	private boolean showCpuUsageChart, showQcommChart, showImgChart;
	private LineSeries gpuQcommSeries;
	private LineSeries[] cpuUsageSeries, gpuImgSeries;
	/**
	 * latch1 holds back the loader thread for the CPU chart and latch2 for the GPU chart, until
	 * the UI thread counts them down in the matching chart-loaded method.
	 */
	private CountDownLatch latch1, latch2;
	private Resources mResources;
	
	//Gui
	private LinearLayout resourcesInfo;
	/**
	 * Each info row is filled by its own reader thread, or stays hidden when its source file is
	 * missing or yields null.
	 */
	private TextView cpuProcessor, gpuVendor;
	private LinearLayout cpuUsageLayout, gpuLinLayoutChart;
	/**
	 * Left null when the chart is turned off; the chart-loaded methods and animateCharts check for
	 * that null.
	 */
	private ShinobiChart gpuUsageChart;
	private ChartFragment gpuUsageChartFragment;
	private ChartFragment cpuUsageChartFragment;
	private ShinobiChart cpuUsageChart;

	public ResourcesDataChart(Activity parent, FragmentManager fragmentmanager, ChartsDataLoadedListener listener, Resources resources){
		mResources = resources;
		chartsLoaded = false;
		chartsToLoad = 0;
		count = 0;
		this.parentActivity = (ChartActivity) parent;
		this.listener = listener;
		showCpuUsageChart = parentActivity.getShowCpuUsageChart();
		showQcommChart = parentActivity.getShowQcomGpuChart();
		showImgChart = parentActivity.getShowImgGpuChart();
		
		//--RESOURCES INFO--//////////////////////////////
		resourcesInfo = (LinearLayout) parentActivity.findViewById(R.id.resourceschartinfolinlayout);
		cpuProcessor = (TextView) parentActivity.findViewById(R.id.cpu_processor_resources);
		gpuVendor = (TextView) parentActivity.findViewById(R.id.gpu_vendor_resources);
		// The single & evaluates both existence checks; the whole info block is hidden only when
		// neither the CPU info file nor the discovery file exists for the log.
		if(!CPUInfoLoaderThread.cpuInfoFileExists(parentActivity.getLogFileName()) & !DiscoveryReaderThread.discoveryFileExists(parentActivity.getLogFileName())){
			resourcesInfo.setVisibility(View.GONE);
		}
		
		if(CPUInfoLoaderThread.cpuInfoFileExists(parentActivity.getLogFileName())){
			// The thread reports back through cpuInfoLoaded, which runs off the UI thread and so
			// posts its text update to the UI thread.
			CPUInfoLoaderThread cpuinfoloader = new CPUInfoLoaderThread(this);
			cpuinfoloader.setFileName(parentActivity.getLogFileName());
			cpuinfoloader.start();
		} else {
			cpuProcessor.setVisibility(View.GONE);
		}
		
		if(DiscoveryReaderThread.discoveryFileExists(parentActivity.getLogFileName())){
			// Results come back through discoveryLoaded.
			DiscoveryReaderThread discoveryreader = new DiscoveryReaderThread(this);
			discoveryreader.setFileName(parentActivity.getLogFileName());
			discoveryreader.start();
		} else {
			gpuVendor.setVisibility(View.GONE);
		}
	
		
		
		//CPU USAGE CHART/////////////////////////////
		cpuUsageLayout = (LinearLayout) parentActivity.findViewById(R.id.resourceslinlayoutchart);
		//GPU USAGE CHART/////////////////////////////
		gpuLinLayoutChart = (LinearLayout) parentActivity.findViewById(R.id.resourceslinlayoutchart1);
		// One GPU chart serves both GPU kinds, so it adds just one to chartsToLoad even when both
		// flags are on.
		if(showQcommChart || showImgChart){
			gpuUsageChartFragment = (ChartFragment) fragmentmanager.findFragmentById(R.id.resourcesgpuchart);
			gpuUsageChart = gpuUsageChartFragment.getShinobiChart();
			chartsToLoad += 1;
		} else {gpuLinLayoutChart.setVisibility(View.GONE);}
		
		if(showCpuUsageChart){
			cpuUsageChartFragment = (ChartFragment) fragmentmanager.findFragmentById(R.id.resourcescpuchart);
			cpuUsageChart = cpuUsageChartFragment.getShinobiChart();
			chartsToLoad += 1;
		} else {
			cpuUsageLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Called from a loader thread; blocks until the chart has been set up on the UI thread.
	 */
	@Override
	public void loadChart(int chartid, Object data) {
		// Id 4 carries an array of CPU series; selfMetrics is true only when the array holds more
		// than one series.
		if(chartid == 4){ //CPU USAGE CHART
			cpuUsageSeries = (LineSeries[]) data;
			if(cpuUsageSeries != null){
				// A fresh latch is made for each call. The posted Runnable counts it down at the
				// end of cpuUsageChartLoaded, even when the chart is null, so the await below
				// returns once setup has run.
				latch1 = new CountDownLatch(1);
				final boolean selfMetrics = cpuUsageSeries.length > 1 ? true : false;
				parentActivity.runOnUiThread(new Runnable() {
					public void run() {
						cpuUsageChartLoaded(cpuUsageSeries, selfMetrics);			
					}
				});
			}
			if(latch1 != null){
				try {
					// Blocks this loader thread rather than the UI thread, so chart setup finishes
					// before count moves on and completion can be reported.
					latch1.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}	
			// Counted whether or not data was null, so a null payload still takes part in the
			// completion check.
			count+=1;
		} else if(chartid == 8){ // GPU USAGE CHART
			// The img path expects an array holding the fragments load and the vertex load, while
			// the Qcomm path expects a single series.
			if(showImgChart){
				gpuImgSeries = (LineSeries[]) data;
				if(gpuImgSeries != null){
					latch2 = new CountDownLatch(1);
					parentActivity.runOnUiThread(new Runnable() {
						public void run() {
							gpuImgChartLoaded(gpuImgSeries);					
						}
					});
				}
			}
			if(showQcommChart){
				gpuQcommSeries = (LineSeries) data;
				if(gpuQcommSeries != null){
					latch2 = new CountDownLatch(1);
					parentActivity.runOnUiThread(new Runnable() {
						public void run() {
							gpuQcommChartLoaded(gpuQcommSeries);					
						}
					});
				}
			}
			if(latch2 != null){
				try {
					latch2.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}	
			count+=1;
		}
		
		// With both charts enabled, chartsToLoad is 2. loadChart(4, ...) makes count 1 and nothing
		// is reported; loadChart(8, ...) then makes count 2 and the listener gets
		// chartsLoaded(38). A call with any other id leaves count unchanged, so it reports only
		// when chartsToLoad is 0.
		if(chartsToLoad == count){
			chartsLoaded = true;
			listener.chartsLoaded(38);
		}
	}

	@Override
	public boolean areChartsLoaded(){
		return chartsLoaded;
	}



	//Event
	@Override
	public void onCrosshairActivationStateChanged(ShinobiChart shinobichart) {

	}

	@Override
	public void onTrackingInfoChanged(Crosshair crosshair, DataPoint<?, ?> datapoint, DataPoint<?, ?> datapoint1, DataPoint<?, ?> datapoint2) {

	}


	@Override
	public void cpuInfoLoaded(final String model, final String features, final int numberofCores, float minFrequency, float maxFrequency) {
		parentActivity.runOnUiThread(new Runnable() {
			public void run() {
				if(model == null){
					cpuProcessor.setVisibility(View.GONE);
				} else {
					cpuProcessor.setText(Html.fromHtml("Cpu: <b>"+model+"<b>"));
				}
			}
		});
	}

	//CPU USAGE CHART LOADED
	private void cpuUsageChartLoaded(LineSeries[] series, boolean selfMetrics){
		// The chart is null when the CPU chart flag was off. The latch is still counted down after
		// this block, so the waiting loader thread is released either way.
		if(cpuUsageChart != null){
			// The y axis runs from 0 to 105 percent, leaving a margin above 100.
			NumberRange cpuusagerange = new NumberRange(0d, 105d);
			DateTimeAxis xAxis = new DateTimeAxis();
			NumberAxis yAxis = new NumberAxis(cpuusagerange);
			String cpuUsage = mResources.getString(R.string.cpu_usage);
			String appUsage = mResources.getString(R.string.app_usage);
			String aggUsage = mResources.getString(R.string.aggusage);
			String timeInMins = mResources.getString(R.string.timeinmins);
			GenUtils.stylechart(cpuUsageChart, yAxis, xAxis, parentActivity.getAppName()+" "+cpuUsage, aggUsage+" (%)", timeInMins);
			GenUtils.setLegendOnChart(cpuUsageChart, true);
			//Add series
			LineSeries appUsageSeries = series[0];
			LineSeriesStyle lineseriesstyle2 = (LineSeriesStyle)appUsageSeries.getStyle();
			lineseriesstyle2.setLineWidth(lineseriesstyle2.getLineWidth() * 2.0F);
			appUsageSeries.setTitle(appUsage);
			appUsageSeries.setCrosshairEnabled(true);
			cpuUsageChart.addSeries(appUsageSeries);
			
			GenUtils.updateDateFormatSessionLongerOneHour(xAxis);
			DateRange datarange = (DateRange)xAxis.getDataRange();
			// If the data reach past 50000 ms, for example a maximum of 120000 ms, the chart first
			// opens on Date(1) to Date(50000), about the first 50 seconds. Shorter ranges keep the
			// axis's own range.
			if(datarange.getMaximum().getTime() > 50000){
				xAxis.requestCurrentDisplayedRange(new Date(1), new Date(50000));
			}
			cpuUsageChart.redrawChart();
		} 
		latch1.countDown();
	}

	//GPU USAGE CHART LOADED
	private void gpuImgChartLoaded(LineSeries[] series){
		if(gpuUsageChart != null){
			NumberRange gpuusagerange;
			gpuusagerange = new NumberRange(0d, 105d);
			DateTimeAxis xAxis = new DateTimeAxis();
			NumberAxis yAxis = new NumberAxis(gpuusagerange);
			String gpuUsage = mResources.getString(R.string.gpu_usage);
			String aggUsage = mResources.getString(R.string.aggusage);
			String timeInMins = mResources.getString(R.string.timeinmins);
			String vertexLoad = mResources.getString(R.string.vertexload);
			String fragmentsLoad = mResources.getString(R.string.fragmentsload);
			GenUtils.stylechart(gpuUsageChart, yAxis, xAxis, gpuUsage, aggUsage+" (%)", timeInMins);
			GenUtils.setLegendOnChart(gpuUsageChart, true);
			// Series 0 is the fragments load, drawn in colorsList[1], and series 1 is the vertex
			// load, drawn in colorsList[2], so the array needs at least two elements.
			gpuUsageChart.addSeries(series[0]);
			gpuUsageChart.addSeries(series[1]);
			//Style and set fragments load series
			series[0].setTitle(fragmentsLoad);
			series[0].setCrosshairEnabled(true);
			LineSeriesStyle fragmentsstyle = (LineSeriesStyle)series[0].getStyle();
			fragmentsstyle.setLineWidth(fragmentsstyle.getLineWidth());
			fragmentsstyle.setLineColor(Constants.colorsList[1]);
			//Style and set vertex load series
			series[1].setTitle(vertexLoad);
			series[1].setCrosshairEnabled(true);
			LineSeriesStyle vertexstyle = (LineSeriesStyle)series[1].getStyle();
			vertexstyle.setLineWidth(vertexstyle.getLineWidth());
			vertexstyle.setLineColor(Constants.colorsList[2]);
			GenUtils.updateDateFormatSessionLongerOneHour(xAxis);
			DateRange datarange = (DateRange)xAxis.getDataRange();
			// Applies the same initial-window rule as the CPU chart, but the window is 70000 ms
			// wide, about 70 seconds.
			if(datarange.getMaximum().getTime() > 70000){
				xAxis.requestCurrentDisplayedRange(new Date(1), new Date(70000));
			}
			gpuUsageChart.redrawChart();
		}
		latch2.countDown();

	}

	//GPU USAGE CHART LOADED
	private void gpuQcommChartLoaded(LineSeries series){
		if(gpuUsageChart != null){
			NumberRange gpuusagerange;
			gpuusagerange = new NumberRange(0d, 105d);
			DateTimeAxis xAxis = new DateTimeAxis();
			NumberAxis yAxis = new NumberAxis(gpuusagerange);
			String gpuUsage = mResources.getString(R.string.gpu_usage);
			String aggUsage = mResources.getString(R.string.aggusage);
			String timeInMins = mResources.getString(R.string.timeinmins);
			GenUtils.stylechart(gpuUsageChart, yAxis, xAxis, gpuUsage, aggUsage+" (%)", timeInMins);
			GenUtils.setLegendOnChart(gpuUsageChart, true);

			//Set the series
			series.setTitle(gpuUsage);
			series.setCrosshairEnabled(true);
			gpuUsageChart.addSeries(series);
			LineSeriesStyle lineseriesstyle2 = (LineSeriesStyle)series.getStyle();
			// The single Qcomm series is drawn at twice its default line width.
			lineseriesstyle2.setLineWidth(lineseriesstyle2.getLineWidth() * 2.0F);
			GenUtils.updateDateFormatSessionLongerOneHour(xAxis);
			DateRange datarange = (DateRange)xAxis.getDataRange();
			if(datarange.getMaximum().getTime() > 70000){
				xAxis.requestCurrentDisplayedRange(new Date(1), new Date(70000));
			}
			gpuUsageChart.redrawChart();
		} 
		// Counted down unconditionally, matching the latch2 that loadChart created before posting
		// this Runnable.
		latch2.countDown();
	}

	@Override
	public void animateCharts(){
		// Each chart gets the drag animation only if the constructor built it.
		if(cpuUsageChart != null) GenUtils.dragOnChart(cpuUsageLayout, cpuUsageChart);
		if(gpuUsageChart != null) GenUtils.dragOnChart(gpuLinLayoutChart, gpuUsageChart);
	}

	@Override
	public void discoveryLoaded(Discovery discovery) {
		// The renderer is read on the calling thread and kept in a final local for the UI
		// Runnable; a null renderer hides the GPU row.
		final String renderer = discovery.getGpuRenderer();
		parentActivity.runOnUiThread(new Runnable() {
			public void run() {
				if(renderer == null){
					gpuVendor.setVisibility(View.GONE);
				} else {
					gpuVendor.setText(Html.fromHtml("Gpu: <b>"+renderer+"<b>"));
				}
			}
		});
	}


}
