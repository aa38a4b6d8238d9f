/*
 * Draws two battery charts (battery level and temperature) and fills in the battery info views on
 * a chart screen. The constructor looks up the views and both chart fragments, and starts a
 * background loader for voltage and technology when a battery info file exists. That loader
 * reports back through batInfoLoaded, which hands the view updates to the UI thread. loadChart is
 * called with the loaded series and blocks until batChartLoaded has built both charts on the UI
 * thread. It then marks the charts as loaded and notifies the listener.
 */
package com.lorvedex.metricscollector.chart;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.activities.ChartActivity;
import com.lorvedex.metricscollector.interfaces.BatInfoLoadedListener;
import com.lorvedex.metricscollector.interfaces.ChartsDataLoadedListener;
import com.lorvedex.metricscollector.interfaces.PageChart;
import com.lorvedex.metricscollector.threads.BatteryInfoLoaderThread;
import com.lorvedex.metricscollector.utils.GenUtils;
import com.shinobicontrols.charts.ChartFragment;
import com.shinobicontrols.charts.Crosshair;
import com.shinobicontrols.charts.DataPoint;
import com.shinobicontrols.charts.DateRange;
import com.shinobicontrols.charts.DateTimeAxis;
import com.shinobicontrols.charts.Legend;
import com.shinobicontrols.charts.LineSeries;
import com.shinobicontrols.charts.LineSeriesStyle;
import com.shinobicontrols.charts.NumberAxis;
import com.shinobicontrols.charts.NumberRange;
import com.shinobicontrols.charts.ShinobiChart;

import java.text.DecimalFormat;
import java.util.concurrent.CountDownLatch;

public class BatteryDrainChart implements BatInfoLoadedListener, PageChart, ShinobiChart.OnCrosshairActivationStateChangedListener, ShinobiChart.OnTrackingInfoChangedForCrosshairListener {
	/**
	 * Holds the level series at index 0 and the temperature series at index 1, as set by
	 * loadChart.
	 */
	private LineSeries [] batSeries;
	private ChartActivity parentActivity;
	private TextView voltageView;
	private TextView technologyView;
	private TextView batDrainView;
	private ChartFragment batteryChartFragment;
	private ShinobiChart batValuesChart;
	/**
	 * Created fresh by each loadChart call with non-null data, and counted down by batChartLoaded
	 * on the UI thread to release the waiting caller.
	 */
	private CountDownLatch latch;
	private LinearLayout batLayoutChart;
	private LinearLayout tempLayoutChart;
	private ChartsDataLoadedListener listener;
	private ChartFragment batteryTemperatureChartFragment;
	private ShinobiChart batTemperatureChart;
	private boolean chartsLoaded = false;
	private LinearLayout batInfoLayout;

	/**
	 * The parent must be a ChartActivity, or the cast throws. Both chart fragments must already be
	 * attached to the manager under their layout ids, since their charts are fetched straight
	 * away.
	 */
	public BatteryDrainChart(Activity parent, FragmentManager manager, ChartsDataLoadedListener list) {
		this.parentActivity = (ChartActivity)parent;
		this.listener = list;
		//battery information
		batInfoLayout = (LinearLayout) parentActivity.findViewById(R.id.batchartinfolinlayout);
		batDrainView = (TextView) parentActivity.findViewById(R.id.batinfodrain);
		batLayoutChart = (LinearLayout) parentActivity.findViewById(R.id.batlinlayoutchart);
		tempLayoutChart = (LinearLayout) parentActivity.findViewById(R.id.batlinlayoutchart2);
		// no battery info file found, so no need to setup battery info
		if(!BatteryInfoLoaderThread.batInfoFileExists(parentActivity.getLogFileName())){
			// Without a file, the voltage and technology views are never looked up and no loader
			// is started, so batInfoLoaded is not expected to run.
			batInfoLayout.setVisibility(View.GONE);
		} else{
			voltageView = (TextView) parentActivity.findViewById(R.id.batinfo_voltage);
			technologyView = (TextView) parentActivity.findViewById(R.id.batinfo_technology);
			// The loader runs on its own thread and calls batInfoLoaded on this object when it is
			// done.
			final BatteryInfoLoaderThread batteryInfo = new BatteryInfoLoaderThread(this);
			batteryInfo.setFileName(parentActivity.getLogFileName());
			batteryInfo.start();
		}
		
		batteryChartFragment = (ChartFragment) manager.findFragmentById(R.id.batchart);
		batValuesChart = batteryChartFragment.getShinobiChart();
		batteryTemperatureChartFragment = (ChartFragment) manager.findFragmentById(R.id.battemperaturechart);
		batTemperatureChart = batteryTemperatureChartFragment.getShinobiChart();
	}

	//========================CHART CODE================================================
	@Override
	public void loadChart(int chartType, Object returnedData) {
		// If the data is null, no UI work is posted. Any latch left by an earlier call has already
		// been counted down, so the wait below returns at once and the charts are still reported
		// as loaded.
		batSeries = (LineSeries[]) returnedData;
		if(batSeries != null){
			// Blocks the caller until the posted chart setup is finished. Because of this,
			// loadChart must not run on the UI thread, or the await would never return.
			this.latch = new CountDownLatch(1);
			parentActivity.runOnUiThread(new Runnable() {
				public void run() {
					batChartLoaded(batSeries);
				}
			});
		}
        if(latch != null){
    		try {
    			latch.await();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
        }
        // Set only after the wait, so areChartsLoaded turns true only once the chart setup has
        // finished, or straight away when the data was null.
        chartsLoaded = true;
        // The argument 1 is passed unchanged to the listener.
        listener.chartsLoaded(1);
        
	}

	@Override
	public boolean areChartsLoaded() {
		return chartsLoaded;
	}
	
//batSeries[0] = battery level, batSeries[1] = temperature
	private void batChartLoaded(LineSeries [] batSeries){
		if(batValuesChart != null){
			// create a date-time axis for the x axis and a number axis for the y axis
	        DateTimeAxis xAxis = new DateTimeAxis();
			NumberAxis yAxis = new NumberAxis();
			//initialise all settings for chart and x and y axis
			GenUtils.stylechart(batValuesChart, yAxis, xAxis, parentActivity.getString(R.string.batt_drain_rate), parentActivity.getString(R.string.batt_level) + " (%)", parentActivity.getResources().getString(R.string.timeinmins)); 
			
			GenUtils.setLegendOnChart(batValuesChart, true);
			//set title for legend
			batSeries[0].setTitle(parentActivity.getString(R.string.batt_level));
			batSeries[0].setCrosshairEnabled(true);
			//add series to top level battery chart
			batValuesChart.addSeries(batSeries[0]);
			
			LineSeriesStyle lineSeriesStyle = (LineSeriesStyle) batSeries[0].getStyle();
			float originalWidth = lineSeriesStyle.getLineWidth();
			lineSeriesStyle.setLineWidth(originalWidth*2);
			
			//get xAxis range to calculate battery drain rate over an hour
			DateRange xRange = (DateRange)xAxis.getDataRange();
			//get yAxis range to calculate battery drain rate over an hour
			NumberRange yRange = (NumberRange)yAxis.getDataRange();
			
			// The difference in milliseconds is cast to int before dividing by 1000, giving the
			// seconds spanned by the x data.
			int timeInSecs = (int) (xRange.getMaximum().getTime()-xRange.getMinimum().getTime())/1000;
			// The drain is the truncated spread between the highest and lowest level, not the
			// first reading minus the last. For example, levels from 80 to 50 over 5400 seconds
			// give 30/5400*3600 = 20, which shows as "20% per hr".
			float drainRateMins = (int)(yRange.getMaximum() - yRange.getMinimum());
			float drainRateHrs = drainRateMins/(float)timeInSecs;
			drainRateHrs = drainRateHrs*60*60;
			
			// The pattern "#" rounds to a whole number with no decimals.
			DecimalFormat df = new DecimalFormat("#");
			String drainStr = df.format(drainRateHrs);
			
			batDrainView.setText("Batt Drain: " + drainStr + "% per hr");
			batDrainView.setTypeface(null, Typeface.BOLD);
			
			// Pads the axis 5% below the minimum and 5% above the maximum; for example, 50..80
			// becomes 47.5..84. The inequality check skips the padding when both bounds coincide,
			// as when the minimum and maximum are both zero.
			double minRange = (double)yRange.getMinimum()*0.95;
			double maxRange = (double)yRange.getMaximum()*1.05;
			//give the chart a small buffer of space above and below the max and min battery level 
			if(minRange != maxRange) {
				yAxis.setDefaultRange(new NumberRange(minRange, maxRange));
				yAxis.requestCurrentDisplayedRange(minRange, maxRange);
			}

			GenUtils.updateDateFormatSessionLongerOneHour(xAxis);
			batValuesChart.redrawChart();
		}
		if(batTemperatureChart != null){
			// create a date-time axis for the x axis and a number axis for the y axis
	        DateTimeAxis xAxis = new DateTimeAxis();
			NumberAxis yAxis = new NumberAxis();
			//initialise all settings for chart and x and y axis
			GenUtils.stylechart(batTemperatureChart, yAxis, xAxis, parentActivity.getString(R.string.batt_temperature), parentActivity.getString(R.string.batt_temperature)+"(\u00B0C)", parentActivity.getResources().getString(R.string.timeinmins)); 
			
			GenUtils.setLegendOnChart(batTemperatureChart, true);
			//set title for legend
			batSeries[1].setTitle(parentActivity.getString(R.string.batt_temperature));
			batSeries[1].setCrosshairEnabled(true);
			Legend batLegend = batTemperatureChart.getLegend();
			batLegend.setPosition(Legend.Position.TOP_LEFT);
			//add series to top level temperature chart
			batTemperatureChart.addSeries(batSeries[1]);
			//set thickness of lines on chart
			LineSeriesStyle lineSeriesStyle = (LineSeriesStyle) batSeries[1].getStyle();
			float originalWidth = lineSeriesStyle.getLineWidth();
			lineSeriesStyle.setLineWidth(originalWidth*2);
			// Only the temperature line gets an explicit colour; the level line keeps its style
			// colour and just doubles its width.
			lineSeriesStyle.setLineColor(Color.argb(255,26,96,164));	
			
			NumberRange yRange = (NumberRange)yAxis.getDataRange();
			double minRange = (double)yRange.getMinimum()*0.95;
			double maxRange = (double)yRange.getMaximum()*1.05;
			//give the chart a small buffer of space above and below the max and min temperature 
			if(minRange != maxRange) {
				yAxis.setDefaultRange(new NumberRange(minRange, maxRange));
				yAxis.requestCurrentDisplayedRange(minRange, maxRange);
			}
			GenUtils.updateDateFormatSessionLongerOneHour(xAxis);
			batTemperatureChart.redrawChart();
		}
		
		// Runs even when both charts are null, so the thread waiting in loadChart is always
		// released.
		latch.countDown();
	}

	/**
	 * Called from the loader thread, so the view updates are posted to the UI thread. A technology
	 * string that contains the "not available" resource text hides the technology view instead of
	 * showing it.
	 */
	@Override
	public void batInfoLoaded(final int volts, final String tech) {
		parentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				voltageView.setText("Voltage: " + volts + " mV");	
				if(tech.contains(parentActivity.getString(R.string.not_av)))
					technologyView.setVisibility(View.GONE);
				else
					technologyView.setText("Technology: " + tech);
			}
		});
	}
	
	/**
	 * Each chart is passed with its own layout to GenUtils.dragOnChart, and only when that chart
	 * was found.
	 */
	@Override
	public void animateCharts() {
		if(batValuesChart != null){
			GenUtils.dragOnChart(batLayoutChart,batValuesChart);
		}
		if(batTemperatureChart != null){
			GenUtils.dragOnChart(tempLayoutChart,batTemperatureChart);
		}
	}

	/**
	 * Both crosshair callbacks have empty bodies, so crosshair tracking and activation changes
	 * cause no action here.
	 */
	@Override
	public void onTrackingInfoChanged(Crosshair fpsCrosshair, DataPoint<?, ?> dataPoint,
			DataPoint<?, ?> pixelPoint, DataPoint<?, ?> nearestPoint) {
		
	}
	@Override
	public void onCrosshairActivationStateChanged(ShinobiChart chart) {
		
	}

}
