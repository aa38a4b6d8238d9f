/*
 * Loads FPS samples through an FPSLoaderThread and turns them into chart series, each sent to the
 * listener tagged with an int data type. run() starts the loader and then blocks on two latches.
 * fpsLoaded fills the values and timestamps and opens the first latch, and fpsMedianAndDeviation
 * fills the median and deviation map and opens the second. After each latch, the matching chart
 * methods build LineSeries from those fields. With loadOnlyFpsValuesChart set, only the values
 * chart is built and sent.
 */
package com.lorvedex.metricscollector.threads.fragments;

import android.app.Activity;

import com.lorvedex.metricscollector.interfaces.ChartsDataLoadedListener;
import com.lorvedex.metricscollector.interfaces.FPSLoadedListener;
import com.lorvedex.metricscollector.threads.FPSLoaderThread;
import com.shinobicontrols.charts.DataPoint;
import com.shinobicontrols.charts.LineSeries;
import com.shinobicontrols.charts.Series;
import com.shinobicontrols.charts.SimpleDataAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

public class FPSChartsThread extends ChartThread implements FPSLoadedListener {
	private ArrayList<Integer> sFpsValues;
	private ArrayList<Long> sRelativeFpsTimeStamps;
	/**
	 * Both are created at the start of run(), before the loader starts, so the callbacks always
	 * find them.
	 */
	private CountDownLatch fpsChartLatch, deviationChartLatch;
	private HashMap<Integer, Double> fpsDevMap;
	private int millisecOffset, medianFPS;
	private boolean loadOnlyFpsValuesChart = false;

	/**
	 * These tags go with each dataLoaded call so the receiver can tell the series apart; the
	 * setters replace the defaults and must be called before start.
	 */
	private int fpsDataType = 10;
	private int fpsMedianType = 11;
	private int deviationDataType = 14;
	private int fpsMedianOnDeviationType = 12;

	public void setLoadOnlyFpsValuesChart(boolean loadOnlyFpsValuesChart) {
		this.loadOnlyFpsValuesChart = loadOnlyFpsValuesChart;
	}

	public FPSChartsThread(ChartsDataLoadedListener listener, Activity parentActivity) {
		super(listener, parentActivity);
	}
	
	public void setFpsDataType(int fpsDataType){
		this.fpsDataType = fpsDataType;
	}
	
	public void setFpsMedianType(int fpsMedianType){
		this.fpsMedianType = fpsMedianType;
	}

	public void setFpsMedianOnDeviationType(int fpsMedianOnDeviationType){
		this.fpsMedianOnDeviationType = fpsMedianOnDeviationType;
	}

	public void setDeviationDataType(int deviationDataType){
		this.deviationDataType = deviationDataType;
	}

	// Main thread function
	@Override
	public void run() {
		this.fpsChartLatch = new CountDownLatch(1);
		this.deviationChartLatch = new CountDownLatch(1);

		// millisecOffset is the step added to a repeated timestamp in fpsLoaded; it is set before
		// the loader starts so the callback sees it.
		if (isTimestampMS()) {
			millisecOffset = 1000;
		}
		else {
			millisecOffset = 1;
		}

		FPSLoaderThread flt = new FPSLoaderThread(this);
		flt.setMinAbsTS(this.getMinAbsTS());
		flt.setFileName(this.getFilePath());
		flt.setLoadOnlyFpsValues(this.loadOnlyFpsValuesChart);
		flt.start();

		// chart fps values
		try {
			this.fpsChartLatch.await();
		} catch (InterruptedException e) {
			// On interrupt the stack trace is printed and charting continues anyway.
			e.printStackTrace();
		}
		chartFpsValues();

		// When only the values chart is wanted, the second latch is never awaited and no deviation
		// or median series are sent.
		if (!this.loadOnlyFpsValuesChart) {
			// chart fps deviation
			try {
				this.deviationChartLatch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			chartFpsDeviation();

			// chart fps median
			chartFpsMedian();

			// chart fps median on deviation
			chartFpsMedianOnDeviation();
		}
	}

	/**
	 * sending fps values data for charting
	 */
	private void chartFpsValues() {
		SimpleDataAdapter<Date, Integer> sda_fps = new SimpleDataAdapter<Date, Integer>();
		// The first point uses Date(1) when its relative timestamp is 0; every other point uses
		// timestamp times multiplier. For example, timestamps [0, 2, 4] with multiplier 1000 give
		// 1, 2000 and 4000 ms. Each value is paired with the timestamp at the same index.
		if (sFpsValues.size() > 0) {
			if (sRelativeFpsTimeStamps.get(0) == 0)
				sda_fps.add(new DataPoint<Date, Integer>(
						new Date(1), sFpsValues.get(0)));
			else
				sda_fps.add(new DataPoint<Date, Integer>(new Date(sRelativeFpsTimeStamps.get(0)*this.getMillisecMultiplier()), sFpsValues.get(0)));
		}
		for (int i = 1; i < sFpsValues.size(); i++)
			sda_fps.add(new DataPoint<Date, Integer>(new Date(sRelativeFpsTimeStamps.get(i)*this.getMillisecMultiplier()), sFpsValues.get(i)));

		LineSeries lsFps = new LineSeries();
		lsFps.setCrosshairEnabled(true);
		lsFps.setDataAdapter(sda_fps);
		lsFps.setSelectionMode(Series.SelectionMode.POINT_SINGLE);

		this.getListener().dataLoaded(fpsDataType, lsFps);
	}

	/**
	 * sending fps deviation data for charting
	 */
	private void chartFpsDeviation() {
		SimpleDataAdapter<Integer, Double> sda_fps_dev_neg = new SimpleDataAdapter<Integer, Double>();
		SimpleDataAdapter<Integer, Double> sda_fps_dev_pos = new SimpleDataAdapter<Integer, Double>();
		if (fpsDevMap != null && fpsDevMap.size() > 0) {
			// sort the deviation keys for charting
			Set<Integer> sortedKeys_dev = new TreeSet<Integer>(fpsDevMap.keySet());
			Iterator<Integer> it_dev = sortedKeys_dev.iterator();
			while (it_dev.hasNext()) {
				int key = it_dev.next();
				// The median key goes into both series so the lower and upper lines meet; e.g.
				// median 55 with keys 50, 55 and 60 gives lower {50, 55} and upper {55, 60}.
				if (key==this.medianFPS) {
					sda_fps_dev_pos.add(new DataPoint<Integer, Double>(key, fpsDevMap.get(key)));
					sda_fps_dev_neg.add(new DataPoint<Integer, Double>(key, fpsDevMap.get(key)));
				}
				else if (key > this.medianFPS)
					sda_fps_dev_pos.add(new DataPoint<Integer, Double>(key, fpsDevMap.get(key)));
				else
					sda_fps_dev_neg.add(new DataPoint<Integer, Double>(key, fpsDevMap.get(key)));
			}
		}

		// Index 0 holds keys below the median and index 1 keys above it; both are empty when the
		// map is null or empty.
		LineSeries lsFpsDev[] = new LineSeries[2];
		lsFpsDev[0] = new LineSeries();
		lsFpsDev[0].setCrosshairEnabled(true);
		lsFpsDev[0].setDataAdapter(sda_fps_dev_neg);
		lsFpsDev[0].setSelectionMode(Series.SelectionMode.POINT_SINGLE);

		lsFpsDev[1] = new LineSeries();
		lsFpsDev[1].setCrosshairEnabled(true);
		lsFpsDev[1].setDataAdapter(sda_fps_dev_pos);
		lsFpsDev[1].setSelectionMode(Series.SelectionMode.POINT_SINGLE);

		this.getListener().dataLoaded(this.deviationDataType, lsFpsDev);
	}

	/**
	 * sending fps median data for charting
	 */
	private void chartFpsMedian() {
		SimpleDataAdapter<Date, Integer> sda_fps_median = new SimpleDataAdapter<Date, Integer>();
		SimpleDataAdapter<Date, Integer> sda_fps_max = new SimpleDataAdapter<Date, Integer>();
		// Both lines run from 1 ms to the last timestamp; with no timestamps both stay empty.
		// The 60 line is drawn even with no median.
		if (this.medianFPS > 0 && !sRelativeFpsTimeStamps.isEmpty()) {
			sda_fps_median.add(new DataPoint<Date, Integer>(
					new Date(1), this.medianFPS));
			sda_fps_median.add(new DataPoint<Date, Integer>(
					new Date(sRelativeFpsTimeStamps.get(sRelativeFpsTimeStamps.size() - 1)*this.getMillisecMultiplier()), this.medianFPS));
		}
		if (!sRelativeFpsTimeStamps.isEmpty()) {
			sda_fps_max.add(new DataPoint<Date, Integer>(
					new Date(1), 60));
			sda_fps_max.add(new DataPoint<Date, Integer>(
					new Date(sRelativeFpsTimeStamps.get(sRelativeFpsTimeStamps.size() - 1)*this.getMillisecMultiplier()), 60));
		}

		// Index 0 is the median line and index 1 the constant 60 line; e.g. median 45, last
		// timestamp 30 and multiplier 1000 give points (1 ms, 45) and (30000 ms, 45).
		LineSeries[] lsFpsMedian = new LineSeries[2];
		lsFpsMedian[0] = new LineSeries();
		lsFpsMedian[0].setDataAdapter(sda_fps_median);
		lsFpsMedian[1] = new LineSeries();
		lsFpsMedian[1].setDataAdapter(sda_fps_max);

		this.getListener().dataLoaded(this.fpsMedianType, lsFpsMedian);
	}

	/**
	 * sending fps median on deviation data for charting
	 */
	private void chartFpsMedianOnDeviation(){
		SimpleDataAdapter<Integer, Double> sda_fps_median = new SimpleDataAdapter<Integer, Double>();
		// Draws a vertical marker on the deviation chart, whose x axis is FPS, as two points at x
		// = median with y 0 and y 100; a median of 0 or less leaves it empty.
		if(this.medianFPS>0){
			sda_fps_median.add(new DataPoint<Integer, Double>(this.medianFPS, 0.00));
			sda_fps_median.add(new DataPoint<Integer, Double>(this.medianFPS, 100.00));
		}
		LineSeries lsFpsMedian = new LineSeries();
		lsFpsMedian.setDataAdapter(sda_fps_median);

		this.getListener().dataLoaded(this.fpsMedianOnDeviationType, lsFpsMedian);
	}

	// Interface implementation
	@Override
	public void fpsLoaded(ArrayList<Integer> fpsValues, ArrayList<Long> absFpsTimeStamps,
			ArrayList<Long> relFpsTimeStamps) {
		this.sFpsValues = fpsValues;
		// The loader passes null when the file holds no timestamps.
		this.sRelativeFpsTimeStamps = relFpsTimeStamps != null ? relFpsTimeStamps : new ArrayList<Long>();
		// adjust to make sure no duplicate timestamps
		long prevVal = this.sRelativeFpsTimeStamps.isEmpty() ? 0 : this.sRelativeFpsTimeStamps.get(0);
		for (int i=1; i<this.sRelativeFpsTimeStamps.size(); i++){
			long currVal = this.sRelativeFpsTimeStamps.get(i);
			if (currVal<=prevVal){
				currVal = prevVal+this.millisecOffset;
				this.sRelativeFpsTimeStamps.set(i, currVal);
			}
			prevVal = currVal;
		}
		// The latch opens only after the timestamps are adjusted, so chartFpsValues sees the
		// adjusted list.
		this.fpsChartLatch.countDown();
	}

	@Override
	public void fpsMedianAndDeviation(int medianFps, int medianFpsTimeStamp,
			HashMap<Integer, Double> fpsDevMap, double[] devData) {
		this.fpsDevMap = fpsDevMap;
		this.medianFPS = medianFps;
		// The fields are set before the latch opens, so the chart methods can read them; the
		// parent activity's FPS data also receives the same map and median.
		this.deviationChartLatch.countDown();
		
		this.getParentActivity().getFpsData().setsFPSDevMap(this.fpsDevMap);
		this.getParentActivity().getFpsData().setsFPSmedian(medianFps);
	}
}
