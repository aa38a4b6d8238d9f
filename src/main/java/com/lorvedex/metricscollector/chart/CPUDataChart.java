package com.lorvedex.metricscollector.chart;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvedex.metricscollector.Constants;
import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.activities.ChartActivity;
import com.lorvedex.metricscollector.interfaces.CPUInfoLoadedListener;
import com.lorvedex.metricscollector.interfaces.ChartsDataLoadedListener;
import com.lorvedex.metricscollector.interfaces.PageChart;
import com.lorvedex.metricscollector.threads.CPUInfoLoaderThread;
import com.lorvedex.metricscollector.utils.GenUtils;
import com.shinobicontrols.charts.ChartFragment;
import com.shinobicontrols.charts.ColumnSeries;
import com.shinobicontrols.charts.ColumnSeriesStyle;
import com.shinobicontrols.charts.Crosshair;
import com.shinobicontrols.charts.DataPoint;
import com.shinobicontrols.charts.DateRange;
import com.shinobicontrols.charts.DateTimeAxis;
import com.shinobicontrols.charts.LineSeries;
import com.shinobicontrols.charts.LineSeriesStyle;
import com.shinobicontrols.charts.NumberAxis;
import com.shinobicontrols.charts.NumberRange;
import com.shinobicontrols.charts.PieSeries;
import com.shinobicontrols.charts.PieSeriesStyle;
import com.shinobicontrols.charts.Series;
import com.shinobicontrols.charts.SeriesStyle;
import com.shinobicontrols.charts.ShinobiChart;
import com.shinobicontrols.charts.SimpleDataAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

/**
 * Generate CPU data charts and set it to the chart fragment.
 */

public class CPUDataChart implements AdapterView.OnItemSelectedListener,
		CPUInfoLoadedListener, PageChart, ShinobiChart.OnCrosshairActivationStateChangedListener,
		ShinobiChart.OnSeriesSelectionListener, ShinobiChart.OnTrackingInfoChangedForCrosshairListener {
	private ChartsDataLoadedListener listener;
	private boolean chartsLoaded = false;
	private int chartsToLoad = 0;
	private int count = 0;
	private LinearLayout cpuInfo;
	private TextView cpuProcessor;
	private TextView cpuHardware;
	private TextView cpuMaxFrequency;
	private TextView cpuMinFrequency;
	
	/**
	 * List to contain all of the used layouts by selected series being shown or not
	 */
	private ArrayList<LinearLayout> spinnerMenuItemList;
	/**
	 * List to contain the names of the charts and add this titles to the spinner
	 */
	private ArrayList<String> spinnerMenuItemListLabel;
	/**
	 * If true shows the cpu states chart
	 */
	private boolean showCpuStatesChart;
	
	/**
	 * If true shows the cpu usage chart
	 */
	private boolean showCpuUsageChart;
	
	/**
	 * If true shows the cpu cores usage chart
	 */
	private boolean showCpuCoresUsageChart;
	
	/**
	 * If true shows the cpu frequency chart
	 */
	private boolean showCpuFrequencyChart;
	
	/**
	 * If true shows the memory chart
	 */
	private boolean showMemUsageChart;
	
	/**
	 * If true shows the threads pie chart
	 */
	private boolean showThreadsPieChart;

	/**
	 * Layout that contains the cpu usage chart
	 */
	private LinearLayout cpuUsageLayout;
	/**
	 * Layout that contains the memory usage chart
	 */
	private LinearLayout memUsageLayout;
	/**
	 * Layout that contains the threads usage pie chart
	 */
	private LinearLayout threadsPieLayout;
	/**
	 * Layout that contains the cpu states chart
	 */
	private LinearLayout cpuStatesLayout;
	/**
	 * Layout that contains the cpu cores usage chart
	 */
	private LinearLayout cpuCoresUsageLayout;
	/**
	 * Layout that contains the cpu on chart
	 */
	private LinearLayout cpuOnLayout;
	/**
	 * Layout that contains the cpu frequency on chart
	 */
	private LinearLayout cpuFreqLayout;
	
	/**
	 * Chart fragment that contains the cpu usage chart
	 */
	private ChartFragment cpuUsageChartFragment;
	/**
	 * Cpu Usage chart
	 */
	private ShinobiChart cpuUsageChart;
	
	/**
	 * Chart fragment that contains the threads pie chart
	 */
	private ChartFragment threadsPieChartFragment;
	/**
	 * Chart that contains the threads pie chart
	 */
	private ShinobiChart threadsPieChart;
	
	/**
	 * Chart fragment that contains the cpu cores usage chart
	 */
	private ChartFragment cpuCoresUsageChartFragment;
	/**
	 * Chart that contains the cpu cores usage data
	 */
	private ShinobiChart cpuCoresUsageChart;
	
	/**
	 * Chart fragment that contains the cpu states chart
	 */
	private ChartFragment cpuStatesChartFragment;
	/**
	 * Chart that contains the cpu states chart
	 */
	private ShinobiChart cpuStatesChart;
	
	/**
	 * Chart fragment that contains the cpu on chart
	 */
	private ChartFragment cpuOnChartFragment;
	/**
	 * Chart fragment that contains the cpu frequency chart
	 */
	private ChartFragment cpuFrequencyChartFragment;
	/**
	 * Chart that contains the cpu on chart
	 */
	private ShinobiChart cpuOnChart;
	/**
	 * Chart that contains the cpu frequency chart
	 */
	private ShinobiChart cpuFrequencyChart;
	
	/**
	 * Chart fragment that contains the memory data chart
	 */
	private ChartFragment memUsageChartFragment;
	/**
	 * Chart that contains the memory data chart
	 */
	private ShinobiChart memUsageChart;
	
	/**
	 * Parent Activity
	 */
	private ChartActivity parentActivity;
	/**
	 * Current layout for the showed charts
	 */
	private LinearLayout currentLayout;

	/**
	 * Cpu Cores Usage Series
	 */
	private ArrayList<LineSeries> cpuCoresSeriesList;
	/**
	 * Cpu Frequency Series
	 */
	private ArrayList<LineSeries> cpuFreqSeriesList;
	/**
	 * Cpu On Series
	 */
	private ArrayList<LineSeries> cpuOnSeriesList;
	/**
	 * Cpu usage series
	 */
	private LineSeries[] cpuUsageSeries;
	/**
	 * Memory usage series
	 */
	private LineSeries[] memUsageSeries;
	/**
	 * Threads pie series
	 */
	private PieSeries threadsPieSeries;
	/**
	 * Cpu states series
	 */
	private ColumnSeries cpuStatesSeries;

	/**
	 * Latch to wait for the cpu chart to be loaded
	 */
	private CountDownLatch cpuUsageLatch;
	/**
	 * Latch to wait for the cpu states chart to be loaded
	 */
	private CountDownLatch cpuStatesLatch;
	/**
	 * Latch to wait for the cpu freq chart to be loaded
	 */
	private CountDownLatch cpuFreqLatch;
	/**
	 * Latch to wait for the cpu on to be loaded
	 */
	private CountDownLatch cpuOnLatch;
	/**
	 * Latch to wait for the memory to be loaded
	 */
	private CountDownLatch memLatch;
	/**
	 * Latch to wait for the cpu cores usage to be loaded
	 */
	private CountDownLatch cpuCoresLatch;
	/**
	 * Latch to wait for the threads pie to be loaded
	 */
	private CountDownLatch threadsPieLatch;
	/**
	 * True Timestamps are in MS
	 */
	private boolean timestampsMS;
	/**
	 * Series to manage the selection point in cpu usage chart
	 */
	private LineSeries seriesX, seriesY;
	public CPUDataChart(Activity activity, FragmentManager fragmentManager,
			ChartsDataLoadedListener listener) {
		// get the parent activity
		parentActivity = (ChartActivity) activity;
		// listener to notify that all charts are loaded
		this.listener = listener;
		// cpu info
		cpuInfo = (LinearLayout) parentActivity
				.findViewById(R.id.cpuchartinfolinlayout);
		// The info views are looked up and the loader started only when the info file exists, so
		// cpuInfoLoaded, which uses them, is only reached in that case.
		if (!CPUInfoLoaderThread.cpuInfoFileExists(parentActivity
				.getLogFileName())) {
			// make the layout gone
			cpuInfo.setVisibility(View.GONE);
		} else {
			// inflate the information
			cpuProcessor = (TextView) parentActivity
					.findViewById(R.id.cpu_processor);
			cpuHardware = (TextView) parentActivity
					.findViewById(R.id.cpu_hardware);

			cpuMaxFrequency = (TextView) parentActivity
					.findViewById(R.id.cpu_frequency2);
			cpuMinFrequency = (TextView) parentActivity
					.findViewById(R.id.cpu_frequency1);
			// start parsing the cpu info
			CPUInfoLoaderThread cpuInfoLoaderThread = new CPUInfoLoaderThread(
					this);
			cpuInfoLoaderThread.setFileName(parentActivity.getLogFileName());
			cpuInfoLoaderThread.start();
		}

		// create lists to hold the layouts
		spinnerMenuItemListLabel = new ArrayList<String>();
		spinnerMenuItemList = new ArrayList<LinearLayout>();

		// cpu states plot isn't shown
		showCpuStatesChart = false;

		// Both flags come from the parent activity; the other charts are switched off here, which
		// leaves their layouts hidden.
		showCpuUsageChart = parentActivity.getShowCpuUsageChart();
		showCpuCoresUsageChart = false;
		showCpuFrequencyChart = false;
		showMemUsageChart = parentActivity.getShowMemUsageChart();
		showThreadsPieChart = true;

		/*
		 * Layouts
		 */
		cpuUsageLayout = (LinearLayout) parentActivity
				.findViewById(R.id.cpulinlayoutchart);
		memUsageLayout = (LinearLayout) parentActivity
				.findViewById(R.id.memlinlayoutchart);
		threadsPieLayout = (LinearLayout) parentActivity
				.findViewById(R.id.cputhreadpielinlayout);
		/*
		 * Alternatives charts to see
		 */
		cpuStatesLayout = (LinearLayout) parentActivity
				.findViewById(R.id.cpulinlayoutchart2);
		cpuStatesLayout.setVisibility(View.GONE);
		cpuCoresUsageLayout = (LinearLayout) parentActivity
				.findViewById(R.id.cpulinlayoutchart3);
		cpuCoresUsageLayout.setVisibility(View.GONE);
		cpuOnLayout = (LinearLayout) parentActivity
				.findViewById(R.id.cpulinlayoutchart4);
		cpuOnLayout.setVisibility(View.GONE);
		cpuFreqLayout = (LinearLayout) parentActivity
				.findViewById(R.id.cpulinlayoutchart5);
		cpuFreqLayout.setVisibility(View.GONE);

		if (showCpuUsageChart) { 
			// get the chart fragment
			cpuUsageChartFragment = (ChartFragment) fragmentManager
					.findFragmentById(R.id.cpuusagechart);
			cpuUsageChart = cpuUsageChartFragment.getShinobiChart();
			// chartsToLoad must match the number of loadChart calls that follow, or the loaded
			// callback never fires. The usage chart and the threads pie are always counted
			// together.
			chartsToLoad++;
			// get threads pie chart fragment
			threadsPieChartFragment = (ChartFragment) fragmentManager
					.findFragmentById(R.id.cpupiethreadchart);
			threadsPieChart = threadsPieChartFragment.getShinobiChart();
			chartsToLoad++;
		} else {
			cpuUsageLayout.setVisibility(View.GONE);
			threadsPieLayout.setVisibility(View.GONE);
		}

		if (showCpuUsageChart && showCpuCoresUsageChart) {
			// get the chart fragment
			cpuCoresUsageChartFragment = (ChartFragment) fragmentManager
					.findFragmentById(R.id.cpucoresusagechart);
			cpuCoresUsageChart = cpuCoresUsageChartFragment.getShinobiChart();
			chartsToLoad++;
			spinnerMenuItemListLabel.add("Cores Usage");
			spinnerMenuItemList.add(cpuCoresUsageLayout);
		} else {
			LinearLayout cpuTIPSSection = (LinearLayout) parentActivity
					.findViewById(R.id.cputipslinlayout);
			cpuTIPSSection.setVisibility(View.GONE);
		}

		// only show the cpu states if needed
		if (showCpuStatesChart) {
			cpuStatesChartFragment = (ChartFragment) fragmentManager
					.findFragmentById(R.id.cpustateschart);
			cpuStatesChart = cpuStatesChartFragment.getShinobiChart();
			chartsToLoad++;
			spinnerMenuItemListLabel.add("Cpu States");
			spinnerMenuItemList.add(cpuStatesLayout);
		}

		// only show the cpu frequency chart if needed
		if (showCpuFrequencyChart) {
			cpuOnChartFragment = (ChartFragment) fragmentManager
					.findFragmentById(R.id.cpuonchart);
			cpuFrequencyChartFragment = (ChartFragment) fragmentManager
					.findFragmentById(R.id.cpufreqchart);

			cpuOnChart = cpuOnChartFragment.getShinobiChart();
			cpuFrequencyChart = cpuFrequencyChartFragment.getShinobiChart();

			// The frequency and core-on charts are loaded separately, so each adds one.
			chartsToLoad += 2;
			spinnerMenuItemListLabel.add("Cpu Frequency");
			spinnerMenuItemList.add(cpuFreqLayout);
			spinnerMenuItemListLabel.add("Cpu On");
			spinnerMenuItemList.add(cpuOnLayout);
		}
		// only show the memory usage chart if required
		if (showMemUsageChart) {
			// memory Chart
			memUsageChartFragment = (ChartFragment) fragmentManager
					.findFragmentById(R.id.memusagechart);
			memUsageChart = memUsageChartFragment.getShinobiChart();
			chartsToLoad++;
		} else {
			memUsageLayout.setVisibility(View.GONE);
		}
		// show the first chart of the spinner list by default
		if (spinnerMenuItemList.size() > 0) {
			// The first spinner entry starts visible, matching the item the spinner reports as
			// selected when it is set up.
			currentLayout = spinnerMenuItemList.get(0);
		}

		if (currentLayout != null) {
			currentLayout.setVisibility(View.VISIBLE);
		}
		/*
		 * Chart selection spinner
		 */
		Spinner spinner = (Spinner) parentActivity
				.findViewById(R.id.charts_spinner);
		// The spinner is hidden but still wired, so its selection callback keeps currentLayout in
		// step with the list.
		spinner.setVisibility(View.GONE);
		spinner
				.setOnItemSelectedListener(this);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				parentActivity, android.R.layout.simple_list_item_1,
				android.R.id.text1, spinnerMenuItemListLabel);

		spinner.setAdapter(spinnerArrayAdapter);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void loadChart(final int type, Object series) {
		final boolean selfMetrics;
		// each chart has its own CountDownLatch: the calling thread waits on it
		// until the chart has been built on the main thread
		if (type == 4) {
			cpuUsageSeries = (LineSeries[]) series;
			if (cpuUsageSeries != null) {
				cpuUsageLatch = new CountDownLatch(1);
				// The app usage series is always read from index 0, so callers must pass it first;
				// selfMetrics is true only when at least one more series follows it.
				selfMetrics = (cpuUsageSeries.length > 1);
				// add the cpu usage chart
				parentActivity.runOnUiThread(new Runnable() {
					public void run() {
						cpuUsageChartLoaded(cpuUsageSeries, selfMetrics);
					}
				});
			}

			// When the series is null no new latch is created, and a latch left from an earlier
			// call has already reached zero, so this await returns at once.
			if (cpuUsageLatch != null) {
				try {
					// From a worker thread this blocks until the runnable has built the chart on
					// the UI thread. If called on the UI thread, runOnUiThread runs the runnable
					// before returning, so the latch is already at zero here.
					cpuUsageLatch.await();
				} catch (InterruptedException e) {
					// An interrupt is only logged; the chart still counts as handled below, so the
					// completion check is not held back.
					e.printStackTrace();
				}
			}
			// Count grows on every call of a handled type, even with null series, so chartsToLoad
			// is reached whether or not there was data.
			count++;
		} else if (type == 3) {
			cpuStatesSeries = (ColumnSeries) series;
			if (cpuStatesSeries != null) {
				cpuStatesLatch = new CountDownLatch(1);
				// add the cpu states
				parentActivity.runOnUiThread(new Runnable() {
					public void run() {
						cpuStatesChartLoaded(cpuStatesSeries);
					}
				});
			}

			if (cpuStatesLatch != null) {
				try {
					cpuStatesLatch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			count++;
		} else if (type == 37) {
			// if series data is null then the threads pie chart is hidden
			if (series != null) {
				threadsPieSeries = (PieSeries) series;
				if (threadsPieSeries != null) {
					threadsPieLatch = new CountDownLatch(1);
					// add the threads pie chart
					parentActivity.runOnUiThread(new Runnable() {
						public void run() {
							threadsPieChartLoaded(threadsPieSeries);
						}
					});
				}

				if (threadsPieLatch != null) {
					try {
						threadsPieLatch.await();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				// The pie counted toward chartsToLoad in the constructor, so even with no data it
				// must be counted below. Clearing this flag also stops point selection from
				// updating the hidden pie.
				showThreadsPieChart = false;
				parentActivity.runOnUiThread(new Runnable() {
					public void run() {
						threadsPieLayout.setVisibility(View.GONE);
					}
				});
			}
			count++;
		} else if (type == 5) {
			cpuCoresSeriesList = (ArrayList<LineSeries>) series;
			if (cpuCoresSeriesList != null) {
				cpuCoresLatch = new CountDownLatch(1);
				// add the cpu cores usage chart
				parentActivity.runOnUiThread(new Runnable() {
					public void run() {
						cpuCoresUsageChartLoaded(cpuCoresSeriesList);
					}
				});
			}

			if (cpuCoresLatch != null) {
				try {
					cpuCoresLatch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			count++;
		} else if (type == 6) {
			cpuFreqSeriesList = (ArrayList<LineSeries>) series;
			if (cpuFreqSeriesList != null) {
				cpuFreqLatch = new CountDownLatch(1);
				// add the cpu frequency chart
				parentActivity.runOnUiThread(new Runnable() {
					public void run() {
						cpuFrequencyChartLoaded(cpuFreqSeriesList);
					}
				});
			}

			if (cpuFreqLatch != null) {
				try {
					cpuFreqLatch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			count++;
		} else if (type == 7) {
			cpuOnSeriesList = (ArrayList<LineSeries>) series;
			if (cpuOnSeriesList != null) {
				cpuOnLatch = new CountDownLatch(1);
				// add the cpu on chart
				parentActivity.runOnUiThread(new Runnable() {
					public void run() {
						cpuOnChartLoaded(cpuOnSeriesList);
					}
				});
			}

			if (cpuOnLatch != null) {
				try {
					cpuOnLatch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			count++;
		} else if (type == 36) {
			memUsageSeries = (LineSeries[]) series;
			if (memUsageSeries != null) {
				memLatch = new CountDownLatch(1);
				// add the memory chart
				parentActivity.runOnUiThread(new Runnable() {
					public void run() {
						memChartLoaded(memUsageSeries);
					}
				});
			}

			if (memLatch != null) {
				try {
					memLatch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			count++;
		}
		
		// Equality, not >=, so the listener fires once, on the call that brings count up to
		// chartsToLoad. Calls after that leave it unchanged.
		if (chartsToLoad == count) {
			chartsLoaded = true;
			// Read only after every chart is in, and used to convert selected point times back to
			// the stored timestamps.
			timestampsMS = parentActivity.isTimestampsMS();
			// notify that charts have been loaded
			listener.chartsLoaded(2);
		}
	}
	
	@Override
	public boolean areChartsLoaded() {
		return chartsLoaded;
	}

	private void threadsPieChartLoaded(PieSeries pieSeries) {
		if (threadsPieChart != null) {
			PieSeriesStyle pieSeriesStyle = (PieSeriesStyle) pieSeries.getStyle();
			pieSeriesStyle.setLabelsShown(false);
			pieSeriesStyle.setFlavorColors(Constants.colorsList); 
			threadsPieChart.addSeries(pieSeries);
			threadsPieChart.redrawChart();
			GenUtils.setLegendOnChart(threadsPieChart, false);
		}
		// Counted down outside the null check so the waiting loader thread is released even when
		// this chart fragment was never obtained.
		threadsPieLatch.countDown();
	}

	private void cpuUsageChartLoaded(LineSeries[] cpuAppSeries,
			boolean selfMetrics) {
		if (cpuUsageChart != null) {
			// point selection on this chart updates the threads pie chart
			cpuUsageChart.setOnSeriesSelectionListener(this);

			// create the axis
			NumberRange yRange;
			// The 105 top leaves headroom so a series at 100% is not drawn on the chart edge.
			yRange = new NumberRange(0.0, 105.0);

			DateTimeAxis xAxis = new DateTimeAxis();
			NumberAxis yAxis = new NumberAxis(yRange);

			LineSeries appCpuUsageSeries = cpuAppSeries[0];

			GenUtils.stylechart(cpuUsageChart, yAxis, xAxis,
					parentActivity.getAppName() + " "
							+ parentActivity.getString(R.string.cpu_usage),
					parentActivity.getResources().getString(R.string.aggusage)
							+ "(%)",
					parentActivity.getResources().getString(
							R.string.timeinmins));

			GenUtils.setLegendOnChart(cpuUsageChart, true);

			LineSeriesStyle lineSeriesStyle = (LineSeriesStyle) appCpuUsageSeries
					.getStyle();
			// Double width sets the app series apart from the others on this chart.
			lineSeriesStyle.setLineWidth(lineSeriesStyle.getLineWidth() * 2);

			appCpuUsageSeries.setTitle(parentActivity
					.getString(R.string.app_usage));
			appCpuUsageSeries.setCrosshairEnabled(true);
			cpuUsageChart.addSeries(appCpuUsageSeries);
			GenUtils.updateDateFormatSessionLongerOneHour(xAxis);

			// display 50 sec at initial state
			DateRange dateRange = (DateRange) xAxis.getDataRange();
			Date dBegin = dateRange.getMaximum();
			// Only zoom in when there is more than 50 s of data. With a maximum of 120000 ms the
			// view opens at 1..50000 ms; with 30000 ms the whole range stays visible.
			if (dBegin.getTime() > 50000L) {
				xAxis.requestCurrentDisplayedRange(new Date(1),
						new Date(50000L));
			}
			// Keeps the user's zoom and pan when the chart redraws with new data.
			xAxis.setCurrentDisplayedRangePreservedOnUpdate(true);
			yAxis.setCurrentDisplayedRangePreservedOnUpdate(true);

			cpuUsageChart.redrawChart();
		}
		// Outside the null check for the same reason as the pie latch: loadChart is blocked on it.
		cpuUsageLatch.countDown();
	}

	private void cpuCoresUsageChartLoaded(ArrayList<LineSeries> cpuCoresList) {
		if (cpuCoresUsageChart != null) {
			// create the axis
			NumberRange yRange;
			yRange = new NumberRange(0.0, 105.0);

			DateTimeAxis xAxis = new DateTimeAxis();
			NumberAxis yAxis = new NumberAxis(yRange);

			GenUtils.stylechart(cpuCoresUsageChart, yAxis, xAxis,
					"Per Core CPU Usage (*)",
					parentActivity.getResources().getString(R.string.aggusage)
							+ "(%)",
					parentActivity.getResources().getString(
							R.string.timeinmins));

			GenUtils.setLegendOnChart(cpuCoresUsageChart, true);
			// add cpu cores
			for (int i = 0; i < cpuCoresList.size(); i++) {
				if (i == 0) {
					cpuCoresList.get(i).setTitle("Overall CPU Usage");
					LineSeriesStyle lineSeriesStyle = (LineSeriesStyle) cpuCoresList
							.get(i).getStyle();
					lineSeriesStyle.setLineWidth(lineSeriesStyle.getLineWidth() * 2);
				} else {
					cpuCoresList.get(i).setTitle("Core" + i);
					cpuCoresList.get(i).setCrosshairEnabled(true);
					LineSeriesStyle lineSeriesStyle = (LineSeriesStyle) cpuCoresList
							.get(i).getStyle();
					lineSeriesStyle.setLineWidth(lineSeriesStyle.getLineWidth());
					// The modulo wraps colors when there are more cores than palette entries, e.g.
					// with 8 colors core 9 gets colorsList[1].
					lineSeriesStyle.setLineColor(Constants.colorsList[i%Constants.colorsList.length]);
				}
				cpuCoresUsageChart.addSeries(cpuCoresList.get(i));
			}
			GenUtils.updateDateFormatSessionLongerOneHour(xAxis);

			// display 70 sec at initial state
			DateRange dateRange = (DateRange) xAxis.getDataRange();
			Date dBegin = dateRange.getMaximum();
			// Same rule as the usage chart with a 70 s window: only data longer than 70000 ms is
			// zoomed to 1..70000 ms.
			if (dBegin.getTime() > 70 * 1000) {
				xAxis.requestCurrentDisplayedRange(new Date(1), new Date(
						70 * 1000));
			}
			cpuCoresUsageChart.redrawChart();
		}
		cpuCoresLatch.countDown();
	}

	/**
	 * cpu frequency chart
	 * @param series one series per core
	 */
	private void cpuFrequencyChartLoaded(ArrayList<LineSeries> series) {
		if (cpuFrequencyChart != null) {
			DateTimeAxis xAxis = new DateTimeAxis();
			NumberAxis yAxis = new NumberAxis();
			GenUtils.stylechart(cpuFrequencyChart, yAxis, xAxis,
					"CPU Frequency", "Core Frequency (MHz)", parentActivity
							.getResources().getString(R.string.timeinmins));

			GenUtils.setLegendOnChart(cpuFrequencyChart, true);

			for (int i = 0; i < series.size(); i++) {
				series.get(i).setTitle("Core" + i);
				series.get(i).setCrosshairEnabled(true);
				cpuFrequencyChart.addSeries(series.get(i));
			}
			// display 50 sec at initial state
			DateRange dateRange = (DateRange) xAxis.getDataRange();
			Date dBegin = dateRange.getMaximum();

			NumberRange numberRange = (NumberRange) yAxis.getDataRange();
			double max = numberRange.getMaximum();
			double min = numberRange.getMinimum();
			if (dBegin.getTime() > 50 * 1000) {
				xAxis.requestCurrentDisplayedRange(new Date(1), new Date(
						50 * 1000));
			}
			// Padding is applied only when there is positive data. Example: max 2000 and min 300
			// give a range of 285..2100 (5% below the minimum, 5% above the maximum).
			if (max > 0) {
				double upperBound = 1.05 * max;
				double lowerBound = 0.95 * min;
				yAxis.setDefaultRange(new NumberRange(lowerBound, upperBound));
				yAxis.requestCurrentDisplayedRange(lowerBound, upperBound);
			}
			cpuFrequencyChart.redrawChart();
		}
		cpuFreqLatch.countDown();
	}

	/**
	 * On/off state of the cpu cores
	 * @param series one series per core
	 */
	private void cpuOnChartLoaded(ArrayList<LineSeries> series) {
		if (cpuOnChart != null) {
			NumberAxis xAxis;
			NumberAxis yAxis;
			// Two axis units per core, e.g. 4 cores give a 0..8 range. With no series the axis is
			// left to size itself.
			if (series.size() > 0) {
				xAxis = new NumberAxis(new NumberRange(Double.valueOf(0.0),
						Double.valueOf(series.size() * 2.0)));
			} else {
				xAxis = new NumberAxis();
			}
			yAxis = new NumberAxis();
			GenUtils.stylechart(cpuOnChart, xAxis, yAxis, "Active Cores",
					"State of the cores", parentActivity.getResources()
							.getString(R.string.timeinmins));
			GenUtils.setLegendOnChart(cpuOnChart, true);
			for (int i = 0; i < series.size(); i++) {
				series.get(i).setTitle("Core" + i);
				series.get(i).setCrosshairEnabled(true);
				cpuOnChart.addSeries(series.get(i));
			}
			// display 70 sec at most
			NumberRange yRange = (NumberRange) yAxis.getDataRange();
			double dBegin = yRange.getMaximum();
			double maxShown = 70.00;
			// Only ranges longer than 70 are cut back to 0..70; shorter data is shown in full.
			if (dBegin > maxShown) {
				yAxis.requestCurrentDisplayedRange(Double.valueOf(0.0),
						Double.valueOf(maxShown));
			}
			cpuOnChart.redrawChart();
		}
		cpuOnLatch.countDown();
	}

	/**
	 * Shows the frequency states of the cpu
	 * 
	 * @param cpuColumnSeries percentage of time spent in each frequency
	 */
	private void cpuStatesChartLoaded(ColumnSeries cpuColumnSeries) {
		if (cpuStatesChart != null) {
			// create the axis
			NumberAxis xAxis = new NumberAxis();
			NumberRange yRange;
			yRange = new NumberRange(0.0, 105.0);
			NumberAxis yAxis = new NumberAxis(yRange);

			GenUtils.stylechart(cpuStatesChart, yAxis, xAxis,
					"CPU Frequency States", "% of Time In State",
					"Frequencies (Mhz)");

			cpuStatesChart.addSeries(cpuColumnSeries);
			ColumnSeriesStyle columnSeriesStyle = (ColumnSeriesStyle) cpuColumnSeries
					.getStyle();
			columnSeriesStyle.setFillStyle(SeriesStyle.FillStyle.GRADIENT);
			// Alpha 179 of 255 makes the column fill about 70% opaque; the gradient end and the
			// below-baseline fills use the same color fully opaque.
			columnSeriesStyle.setAreaColor(Color.argb(179, 255, 115, 2));
			columnSeriesStyle.setAreaColorGradient(Color.rgb(255, 115, 2));
			columnSeriesStyle
					.setAreaColorBelowBaseline(Color.rgb(255, 115, 2));
			columnSeriesStyle
					.setAreaColorGradientBelowBaseline(Color.rgb(255, 115, 2));
			cpuStatesChart.redrawChart();
		}
		cpuStatesLatch.countDown();
	}

	private void memChartLoaded(LineSeries[] memSeries) {
		if (memUsageChart != null) {
			// create the axis
			DateTimeAxis xAxis = new DateTimeAxis();
			NumberAxis yAxis = new NumberAxis();

			GenUtils.stylechart(memUsageChart, yAxis, xAxis, parentActivity
					.getResources().getString(R.string.memory_usage),
					parentActivity.getResources()
							.getString(R.string.memory_usage) + " (Mb)",
					parentActivity.getResources().getString(
							R.string.timeinmins));

			GenUtils.setLegendOnChart(memUsageChart, true);

			// Expects at least four series in this fixed order: total, native heap, Dalvik heap,
			// other.
			LineSeries totalMemoryLineSeries = memSeries[0];
			LineSeries nativeMemLineSeries = memSeries[1];
			LineSeries dalvikMemLineSeries = memSeries[2];
			LineSeries otherMemLineSeries = memSeries[3];

			totalMemoryLineSeries.setTitle("Total");
			totalMemoryLineSeries.setCrosshairEnabled(true);
			nativeMemLineSeries.setTitle("Native Heap");
			nativeMemLineSeries.setCrosshairEnabled(true);
			dalvikMemLineSeries.setTitle("Dalvik Heap");
			dalvikMemLineSeries.setCrosshairEnabled(true);
			otherMemLineSeries.setTitle("Other");
			otherMemLineSeries.setCrosshairEnabled(true);
			memUsageChart.addSeries(totalMemoryLineSeries);
			memUsageChart.addSeries(nativeMemLineSeries);
			memUsageChart.addSeries(dalvikMemLineSeries);
			memUsageChart.addSeries(otherMemLineSeries);
			GenUtils.updateDateFormatSessionLongerOneHour(xAxis);

			memUsageChart.redrawChart();
		}
		memLatch.countDown();
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View selectedView, int position,
			long id) {
		// The spinner reports its initial position too; comparing with the current layout stops
		// that first callback from hiding and reshowing the same chart.
		if (currentLayout != spinnerMenuItemList.get(position)) {
			// show the pressed button category
			currentLayout.setVisibility(View.GONE);
			currentLayout = spinnerMenuItemList.get(position);
			currentLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}

	@Override
	public void cpuInfoLoaded(final String processorName,
			final String hardwareName, final int numCores, final float AvgMax,
			final float AvgMin) {
		parentActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (processorName == null) {
					// make cpu info gone silently
					cpuInfo.setVisibility(View.GONE);
				} else {
					// max frequency stat
					DecimalFormat decimalFormat = new DecimalFormat("#.#");
					// Divided by one million and shown with at most one decimal: 2265600 becomes
					// "2.3".
					String frequency2 = decimalFormat.format(AvgMax / 1000.00f
							/ 1000.00f);
					// min frequency stat
					decimalFormat = new DecimalFormat("#.#");
					String frequency1 = decimalFormat.format(AvgMin / 1000.00f
							/ 1000.00f);

					/*
					 * Text Styling
					 */
					cpuProcessor.setText("Cpu: " + processorName);
					cpuProcessor.setTypeface(null, Typeface.BOLD);
					cpuMaxFrequency.setText("Max Cpu Freq: " + frequency2
							+ " GHz");
					cpuMinFrequency.setText("Min Cpu Freq: " + frequency1
							+ " GHz");
					cpuHardware.setText("Num. of Cores: " + numCores);
				}
			}
		});
	}

	@Override
	public void animateCharts() {
		// Only these three charts get the drag animation; the others are left as they are.
		if (cpuUsageChart != null) {
			GenUtils.dragOnChart(cpuUsageLayout, cpuUsageChart);
		}
		if (memUsageChart != null) {
			GenUtils.dragOnChart(memUsageLayout, memUsageChart);
		}
		if (cpuCoresUsageChart != null) {
			GenUtils.dragOnChart(cpuCoresUsageLayout, cpuCoresUsageChart);
		}
	}

	@Override
	public void onSeriesSelectionStateChanged(Series<?> series) {
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void onPointSelectionStateChanged(Series<?> selectedSeries,
			int pointIndex) {
		ShinobiChart chart = selectedSeries.getChart();
		// Point selection feeds the threads pie, so it is ignored once the pie has been hidden for
		// lack of data.
		if (showThreadsPieChart) {
			// if the show threads chart is true
			if (cpuUsageSeries[0] != null) {
				// Only the app usage series drives the pie; selections on other series do nothing.
				if (selectedSeries.equals(cpuUsageSeries[0])) {
					if (selectedSeries.isPointSelected(pointIndex)) {
						// point selected: draw guide lines to it on the cpu series
						Date Xdate = (Date) selectedSeries.getDataAdapter()
								.get(pointIndex).getX();
						// Converts the point time back to the units of the stored timestamps:
						// 42000 ms becomes 42 when timestamps are not in milliseconds, and stays
						// 42000 when they are.
						long timestamp = Xdate.getTime() / (timestampsMS ? 1 : 1000);
						float yAxis = (Float) selectedSeries.getDataAdapter()
								.get(pointIndex).getY();
						SimpleDataAdapter xData = new SimpleDataAdapter();
						SimpleDataAdapter yData = new SimpleDataAdapter();
						// adapter x
						xData.add(new DataPoint(new Date(0), yAxis));
						xData.add(new DataPoint(Xdate, yAxis));

						// adapter y
						yData.add(new DataPoint(Xdate, 0f));
						yData.add(new DataPoint(Xdate, yAxis));
						
						// add a new series to show the crosshair
						seriesX = new LineSeries();
						seriesY = new LineSeries();

						seriesX.setDataAdapter(xData);
						seriesY.setDataAdapter(yData);

						seriesX.setShownInLegend(false);
						seriesY.setShownInLegend(false);

						chart.addSeries(seriesX);
						chart.addSeries(seriesY);
						chart.redrawChart();

						// A timestamp that is not in the list gives -1, which the range check
						// below rejects.
						int pos = parentActivity.getCpuData().getRelativeCpuUsageTimeStamps()
								.indexOf(timestamp);
						if (timestampsMS) {
							// The net effect is integer division by 5: pos 12 becomes 2, then 10,
							// then 2. This maps a millisecond timestamp index onto the coarser
							// threads usage list.
							int mod = pos / 5;
							mod = mod * 5;
							pos = mod / 5;
						}

						// The threads lists may be shorter than the timestamp list, so
						// out-of-range positions leave the pie unchanged.
						if (pos >= 0
								&& pos < parentActivity.getCpuData().getThreadsUsage()
										.size()) {
							// create a new adapter for threads usage pie chart
							SimpleDataAdapter pieAdapter = new SimpleDataAdapter();
							float total = 0;
							for (int i = 0; i < parentActivity.getCpuData().getThreadsUsage()
									.get(pos).size(); i++) {
								pieAdapter.add(new DataPoint(parentActivity.getCpuData()
										.getThreadsName().get(pos).get(i),
										parentActivity.getCpuData().getThreadsUsage()
												.get(pos).get(i)));
								total += parentActivity.getCpuData().getThreadsUsage()
										.get(pos).get(i);
							}

							// Pads the pie to 100: threads totalling 72 give an "Others" slice of
							// 28. At 100 or more no slice is added.
							if (total < 100) {
								pieAdapter.add(new DataPoint("Others",
										(100 - total)));
							}
							// bind the new data adapter to the pie series
							((Series) threadsPieChart.getSeries().get(0))
									.setDataAdapter(pieAdapter);
						}
					} else {
						// point deselected: remove the guide lines
						chart.removeSeries(seriesX);
						chart.removeSeries(seriesY);
					}
				}
			}
		}
	}

	@Override
	public void onTrackingInfoChanged(Crosshair crosshair, DataPoint<?, ?> point,
			DataPoint<?, ?> point1, DataPoint<?, ?> point2) {
	}

	@Override
	public void onCrosshairActivationStateChanged(ShinobiChart chart) {
	}
}
