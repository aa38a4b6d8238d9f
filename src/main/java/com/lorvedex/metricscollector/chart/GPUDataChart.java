/*
 * Base chart page for GPU data: it finds the GPU usage chart and its layouts and shows the GPU
 * vendor and renderer read from a discovery file. The constructor starts a DiscoveryReaderThread
 * only when that file exists for the current log, and the thread reports back through
 * discoveryLoaded, which updates the text on the UI thread. Its own loadChart does nothing and
 * leaves chartsLoaded false. Subclasses fill the chart and reach the shared state through the
 * getters and setChartsLoaded.
 */
package com.lorvedex.metricscollector.chart;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.activities.ChartActivity;
import com.lorvedex.metricscollector.dataclasses.Discovery;
import com.lorvedex.metricscollector.interfaces.ChartsDataLoadedListener;
import com.lorvedex.metricscollector.interfaces.DiscoveryReaderListener;
import com.lorvedex.metricscollector.interfaces.PageChart;
import com.lorvedex.metricscollector.threads.DiscoveryReaderThread;
import com.lorvedex.metricscollector.utils.GenUtils;
import com.shinobicontrols.charts.ChartFragment;
import com.shinobicontrols.charts.Crosshair;
import com.shinobicontrols.charts.DataPoint;
import com.shinobicontrols.charts.ShinobiChart;

public class GPUDataChart implements DiscoveryReaderListener, PageChart, ShinobiChart.OnCrosshairActivationStateChangedListener,
        ShinobiChart.OnTrackingInfoChangedForCrosshairListener{

    private boolean chartsLoaded = false;
    private ChartActivity parentActivity;
    private ChartFragment gpuUsageChartFragment;
    private ShinobiChart gpuUsageChart;
    private LinearLayout gpuInfo;
    private LinearLayout gpuLinLayoutChart;
    private TextView gpuRenderer;
    private TextView gpuVendor;
    private ChartsDataLoadedListener listener;

    public GPUDataChart(Activity activity, FragmentManager fragmentManager, ChartsDataLoadedListener listener) {

        parentActivity = (ChartActivity) activity;
        this.listener = listener;
        gpuUsageChartFragment = (ChartFragment) fragmentManager.findFragmentById(R.id.gpuchart);
        gpuUsageChart = gpuUsageChartFragment.getShinobiChart();
        gpuInfo = (LinearLayout) parentActivity.findViewById(R.id.gpuchartinfolinlayout);
        gpuLinLayoutChart = (LinearLayout) parentActivity.findViewById(R.id.gpulinlayoutchart);

        //set gpu info if there is info to be shown
        if(!DiscoveryReaderThread.discoveryFileExists(parentActivity.getLogFileName())) {
            // With no discovery file the whole info block is hidden, and the two text views are
            // never looked up.
            gpuInfo.setVisibility(View.GONE);
        } else {
            // The text views are looked up before the reader thread starts, so they are set by the
            // time discoveryLoaded uses them.
            gpuRenderer = (TextView) parentActivity.findViewById(R.id.gpu_renderer);
            gpuVendor = (TextView) parentActivity.findViewById(R.id.gpu_vendor);
            DiscoveryReaderThread discoveryReaderThr = new DiscoveryReaderThread(this);
            discoveryReaderThr.setFileName(parentActivity.getLogFileName());
            discoveryReaderThr.start();
        }
    }

    public ChartActivity getParentActivity() {
        return parentActivity;
    }

    public ChartsDataLoadedListener getListener() {
        return listener;
    }

    public ShinobiChart getGpuUsageChart() {
        return gpuUsageChart;
    }

    /**
     * Subclasses call this once their loadChart has finished adding series.
     */
    public void setChartsLoaded(boolean result) {
        this.chartsLoaded = result;
    }

    @Override
    public boolean areChartsLoaded() {
        return chartsLoaded;
    }

    /**
     * Reads the strings on the calling thread and posts the view changes to the UI thread. A null
     * vendor hides the whole info block even when a renderer is known, while a null renderer hides
     * only its own line.
     */
    @Override
    public void discoveryLoaded(Discovery discovery) {

        final String renderer = discovery.getGpuRenderer();
        final String vendor = discovery.getGpuVendor();

        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // show gpu info if available
                if (vendor == null) {
                    gpuInfo.setVisibility(View.GONE);
                } else {
                    gpuVendor.setText("Vendor: " + vendor);
                    gpuVendor.setTypeface(null, Typeface.BOLD);
                    if (renderer != null)
                        gpuRenderer.setText("Renderer: " + renderer);
                    else
                        gpuRenderer.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void animateCharts() {

        // Skipped when the chart fragment gave no chart.
        if (gpuUsageChart != null) {
            GenUtils.dragOnChart(gpuLinLayoutChart, gpuUsageChart);
        }

    }

    /**
     * Left empty here; chartsLoaded stays false unless a subclass loads data and calls
     * setChartsLoaded.
     */
    @Override
    public void loadChart(int logType, Object seriesArray) {

    }

    @Override
    public void onCrosshairActivationStateChanged(ShinobiChart chart) {

    }

    @Override
    public void onTrackingInfoChanged(Crosshair crosshair, DataPoint<?, ?> primaryDataPoint, DataPoint<?, ?> secondaryDataPoint, DataPoint<?, ?> tertiaryDataPoint) {

    }

    

}
