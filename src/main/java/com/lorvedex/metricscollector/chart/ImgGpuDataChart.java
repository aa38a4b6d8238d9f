/*
 * Extends the GPU page with a GPU usage chart showing fragment load and vertex load, plus a
 * number-of-vertices chart drawn only when numVerticesChart is set. loadChart takes a LineSeries
 * array and posts gpuChartLoaded to the UI thread. It then blocks on a one-count latch until that
 * setup counts down, and only then marks the charts loaded and notifies the listener. The
 * constructor keeps the layout and fragment for the vertices chart but leaves the chart itself
 * null.
 */
package com.lorvedex.metricscollector.chart;

import android.app.Activity;
import android.app.FragmentManager;
import android.view.View;
import android.widget.LinearLayout;

import com.lorvedex.metricscollector.Constants;
import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.interfaces.ChartsDataLoadedListener;
import com.lorvedex.metricscollector.utils.GenUtils;
import com.shinobicontrols.charts.ChartFragment;
import com.shinobicontrols.charts.DateRange;
import com.shinobicontrols.charts.DateTimeAxis;
import com.shinobicontrols.charts.LineSeries;
import com.shinobicontrols.charts.LineSeriesStyle;
import com.shinobicontrols.charts.NumberAxis;
import com.shinobicontrols.charts.NumberRange;
import com.shinobicontrols.charts.ShinobiChart;

import java.util.Date;
import java.util.concurrent.CountDownLatch;

public class ImgGpuDataChart extends GPUDataChart {

    private ChartFragment numVerticesChartFragment;
    private ShinobiChart numVerticesChart;
    private LinearLayout numVerticesLayout;
    private CountDownLatch latch;
    private LineSeries[] gpuSeries;

    public ImgGpuDataChart(Activity activity, FragmentManager fragmentManager, ChartsDataLoadedListener listener) {

        super(activity, fragmentManager, listener);
        numVerticesLayout = (LinearLayout) activity.findViewById(R.id.gpulinlayoutchart1);
        this.numVerticesChartFragment = (ChartFragment) fragmentManager.findFragmentById(R.id.gpuchart1);
        // While this stays null, gpuChartLoaded skips the vertices chart and the layout keeps its
        // initial visibility.
        this.numVerticesChart = null;

    }

    @Override
    public void loadChart(int logType, Object seriesArray) {

        // A non-null array must hold at least two series for the usage chart, and a third when the
        // vertices chart is set.
        gpuSeries = (LineSeries[]) seriesArray;

        if (gpuSeries != null) {
            // The await below blocks the calling thread until gpuChartLoaded, running on the UI
            // thread, counts down. A null array posts nothing and leaves any earlier latch in
            // place.
            latch = new CountDownLatch(1);
            getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gpuChartLoaded(gpuSeries);
                }
            });
        }

        if (latch != null) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        setChartsLoaded(true);
        getListener().chartsLoaded(8);

    }

    /**
     * Runs on the UI thread. It fills the usage chart from series 0 and 1, fills the vertices
     * chart from series 2 when that chart exists, and then releases the latch loadChart waits on.
     */
    private void gpuChartLoaded(LineSeries[] gpuSeries) {

        ShinobiChart gpuUsageChart = getGpuUsageChart();

        if (gpuUsageChart != null) {

            // Fixes the percentage axis at 0 to 105, so values at 100% sit below the top edge.
            NumberRange notVisibleRange = new NumberRange(0.00, 105.00);

            DateTimeAxis gpuUsageDateTimeAxis = new DateTimeAxis();
            NumberAxis gpuUsageNumberAxis = new NumberAxis(notVisibleRange);

            String yaxisName = getParentActivity().getString(R.string.timeinmins);
            String xaxisName = getParentActivity().getString(R.string.aggusage) + " (%)";
            String chartTitle = getParentActivity().getString(R.string.gpu_usage);

            GenUtils.stylechart(gpuUsageChart, gpuUsageNumberAxis, gpuUsageDateTimeAxis, chartTitle, xaxisName, yaxisName);

            // The legend shows the titles given to the two series just below.
            GenUtils.setLegendOnChart(gpuUsageChart, true);

            gpuUsageChart.addSeries(gpuSeries[0]);
            gpuUsageChart.addSeries(gpuSeries[1]);

            gpuSeries[0].setTitle(getParentActivity().getString(R.string.fragmentsload));
            gpuSeries[0].setCrosshairEnabled(true);
            LineSeriesStyle lineStyle = (LineSeriesStyle) gpuSeries[0].getStyle();
            lineStyle.setLineWidth(lineStyle.getLineWidth());
            // Each series takes a different entry of Constants.colorsList (indexes 1, 2 and 3), so
            // the lines stay distinct across both charts.
            lineStyle.setLineColor(Constants.colorsList[1]);

            gpuSeries[1].setTitle(getParentActivity().getString(R.string.vertexload));
            gpuSeries[1].setCrosshairEnabled(true);
            lineStyle = (LineSeriesStyle) gpuSeries[1].getStyle();
            lineStyle.setLineWidth(lineStyle.getLineWidth());
            lineStyle.setLineColor(Constants.colorsList[2]);

            GenUtils.updateDateFormatSessionLongerOneHour(gpuUsageDateTimeAxis);

            // For data longer than 50000 ms, the axis opens on only the first 50 seconds, from 1
            // ms to 50000 ms.
            if (((DateRange) gpuUsageDateTimeAxis.getDataRange()).getMaximum().getTime() > 50000)
                gpuUsageDateTimeAxis.requestCurrentDisplayedRange(new Date(1), new Date(50000));

            gpuUsageChart.redrawChart();
        }

        if (numVerticesChart != null) {

            // The vertices layout is made visible only when its chart is about to be filled.
            numVerticesLayout.setVisibility(View.VISIBLE);

            DateTimeAxis dateTimeAxis = new DateTimeAxis();
            // No fixed range here, so the value axis follows the vertex counts in the data.
            NumberAxis numberAxis = new NumberAxis();

            String yaxisName = getParentActivity().getString(R.string.timeinmins);
            String xaxisName = getParentActivity().getString(R.string.num_of_vertices);
            String chartTitle = getParentActivity().getString(R.string.num_of_vertices);

            GenUtils.stylechart(numVerticesChart, numberAxis, dateTimeAxis, chartTitle, xaxisName, yaxisName);

            gpuSeries[2].setTitle(getParentActivity().getString(R.string.num_of_vertices));
            gpuSeries[2].setCrosshairEnabled(true);
            numVerticesChart.addSeries(gpuSeries[2]);
            LineSeriesStyle lineStyle = (LineSeriesStyle) gpuSeries[2].getStyle();
            lineStyle.setLineWidth(lineStyle.getLineWidth());
            lineStyle.setLineColor(Constants.colorsList[3]);

            GenUtils.updateDateFormatSessionLongerOneHour(dateTimeAxis);

            // When the data maximum exceeds 70 ms, the axis opens on 1 ms to 70000 ms.
            if (((DateRange) dateTimeAxis.getDataRange()).getMaximum().getTime() > 70)
                dateTimeAxis.requestCurrentDisplayedRange(new Date(1), new Date(70000));
            numVerticesChart.redrawChart();

        }

        // Counted down after both optional blocks, so loadChart is released even when neither
        // chart exists.
        latch.countDown();

    }

    @Override
    public void animateCharts() {

        // The base usage chart is animated first, then the vertices chart if it was set.
        super.animateCharts();

        if (numVerticesChart != null)
            GenUtils.dragOnChart(numVerticesLayout, numVerticesChart);
    }
}
