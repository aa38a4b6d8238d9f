/*
 * Shows a framerate line chart and, when a point is selected, draws guide lines from that point to
 * both axes and loads a matching screenshot into an image view. loadChart takes a prepared
 * LineSeries and posts the chart setup in fpsChartLoaded to the UI thread. It then blocks on a
 * one-count latch until that setup finishes, and only then marks itself loaded and notifies the
 * listener. Each point selection replaces the pair of guide series held in seriesX and seriesY and
 * starts an UpdateImageThread, which hands its bitmap back through bitmapUpdated.
 * setSnapshotsAvailable must be called before loadChart, because the setup reads the flag only
 * once.
 */
package com.lorvedex.metricscollector.chart;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.activities.ChartActivity;
import com.lorvedex.metricscollector.interfaces.ChartsDataLoadedListener;
import com.lorvedex.metricscollector.interfaces.PageChart;
import com.lorvedex.metricscollector.interfaces.UpdateImageListener;
import com.lorvedex.metricscollector.threads.fragments.UpdateImageThread;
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
import com.shinobicontrols.charts.PointStyle;
import com.shinobicontrols.charts.Series;
import com.shinobicontrols.charts.SeriesStyle;
import com.shinobicontrols.charts.ShinobiChart;
import com.shinobicontrols.charts.SimpleDataAdapter;

import java.util.Date;
import java.util.concurrent.CountDownLatch;

public class FPSSnapshotChart implements PageChart, UpdateImageListener, ShinobiChart.OnCrosshairActivationStateChangedListener,
        ShinobiChart.OnSeriesSelectionListener, ShinobiChart.OnTrackingInfoChangedForCrosshairListener {

    private Resources mResources;
    /**
     * Static, so each construction overwrites the activity seen by every instance; the callbacks
     * use it to reach the UI thread.
     */
    public static ChartActivity parentActivity;

    private ChartFragment fpsValuesChartFragment;
    private ShinobiChart fpsValuesChart;
    private RelativeLayout fpsLinLayoutChart;
    private ImageView myImage;
    private boolean chartsLoaded;
    private ChartsDataLoadedListener listener;
    private String logFileName;
    private boolean snapshotsAvailable;
    private LineSeries fpsSeries;
    /**
     * Created with a count of one on each loadChart call that has a series; fpsChartLoaded
     * releases it once the UI-thread setup is done.
     */
    private CountDownLatch latch;

    /**
     * Guide lines for the selected point: seriesX runs horizontally at its value and seriesY runs
     * vertically at its time. Both stay null until the first selection.
     */
    private LineSeries seriesX;
    private LineSeries seriesY;

    /**
     * The activity must be a ChartActivity, or the cast throws. Its layout must contain the
     * snapshot chart fragment, its container and the image view, which are all looked up once
     * here.
     */
    public FPSSnapshotChart(Activity activity, FragmentManager fragmentManager, ChartsDataLoadedListener listener, Resources resources) {

        this.mResources = resources;
        this.chartsLoaded = false;
        // Defaults to true, so point selection is enabled unless setSnapshotsAvailable(false) runs
        // before loadChart.
        this.snapshotsAvailable = true;
        parentActivity = (ChartActivity) activity;
        this.listener = listener;
        this.logFileName = parentActivity.getLogFileName();
        fpsLinLayoutChart = (RelativeLayout) parentActivity.findViewById(R.id.snapshotlinlayoutchart);
        fpsValuesChartFragment = (ChartFragment) fragmentManager.findFragmentById(R.id.snapshotchart);
        fpsValuesChart = fpsValuesChartFragment.getShinobiChart();
        myImage = (ImageView) parentActivity.findViewById(R.id.snapshotimageview);


    }

    public void setSnapshotsAvailable(boolean snapshotsAvailable) {
        this.snapshotsAvailable = snapshotsAvailable;
    }

    @Override
    public void loadChart(final int logType, Object series) {

        fpsSeries = (LineSeries) series;

        if (fpsSeries != null) {
            // The await below blocks the calling thread until fpsChartLoaded, running on the UI
            // thread, counts down. With a null series nothing is posted, and await only waits on a
            // latch left from an earlier call, if one exists.
            latch = new CountDownLatch(1);
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fpsChartLoaded(fpsSeries);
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

        chartsLoaded = true;
        listener.chartsLoaded(13);

    }

    @Override
    public boolean areChartsLoaded() {
        return chartsLoaded;
    }

    @Override
    public void onPointSelectionStateChanged(Series<?> series, final int index) {

        ShinobiChart fpsChart = series.getChart();

        if (series.isPointSelected(index)) {

            // The adapter is expected to hold Date x values and Integer y values; any other types
            // make these casts throw.
            final Date xval = (Date) series.getDataAdapter().get(index).getX();

            final int yval = (Integer) series.getDataAdapter().get(index).getY();

            SimpleDataAdapter dataAdapterX = new SimpleDataAdapter<>();
            SimpleDataAdapter dataAdapterY = new SimpleDataAdapter<>();
            // Example: selecting 55 fps at 30000 ms gives seriesX from (epoch 0, 55) to (30000 ms,
            // 55) and seriesY from (30000 ms, 0) to (30000 ms, 55).
            dataAdapterX.add(new com.shinobicontrols.charts.DataPoint(new Date(0), (Number) yval));
            dataAdapterX.add(new com.shinobicontrols.charts.DataPoint(xval, (Number) yval));
            dataAdapterY.add(new com.shinobicontrols.charts.DataPoint(xval, (Number) 0));
            dataAdapterY.add(new com.shinobicontrols.charts.DataPoint(xval, (Number) yval));
            // Removing the previous pair first keeps at most one set of guide lines on the chart.
            if (seriesX != null && seriesY != null) {
                fpsChart.removeSeries(seriesX);
                fpsChart.removeSeries(seriesY);
            }
            seriesX = new LineSeries();
            seriesY = new LineSeries();
            seriesX.setDataAdapter(dataAdapterX);
            seriesY.setDataAdapter(dataAdapterY);
            fpsChart.addSeries(seriesX);
            fpsChart.addSeries(seriesY);

            UpdateImageThread thread = new UpdateImageThread(FPSSnapshotChart.this);
            thread.setFileName(logFileName);
            thread.setImViewDimensions(myImage.getWidth(), myImage.getHeight());
            // The cast binds before the division, so the time is narrowed to int and then turned
            // into whole seconds: 30000 ms gives index 30.
            thread.setXindex((int) xval.getTime() / 1000);
            thread.start();
            myImage.setBackgroundColor(Color.TRANSPARENT);
            fpsChart.redrawChart();

        } else {
            // Deselecting the point removes the current guide lines.
            fpsChart.removeSeries(seriesX);
            fpsChart.removeSeries(seriesY);
        }
    }

    /**
     * Runs on the UI thread. It sets up the axes, styles the series, adds it to the chart and then
     * releases the latch that loadChart waits on.
     */
    private void fpsChartLoaded(LineSeries fpsSeries) {

        if (fpsValuesChart != null) {

            // The selection listener is registered only when snapshots exist; otherwise a disabled
            // image is shown, and points cannot trigger guide lines or screenshot loads.
            if (snapshotsAvailable)
                fpsValuesChart.setOnSeriesSelectionListener(this);
            else
                setScreenshotsNotAvailableDrawable(R.drawable.ssdisabled);

            // Fixes the value axis at 0 to 70, with major ticks every 10 and minor ticks every 5.
            NumberRange notVisibleRange = new NumberRange(0.00, 70.00);

            DateTimeAxis fpsPerFrameDateTimeAxis = new DateTimeAxis();
            NumberAxis yAxis = new NumberAxis(notVisibleRange);
            yAxis.setMajorTickFrequency(10.0);
            yAxis.setMinorTickFrequency(5.0);

            String yaxisName = mResources.getString(R.string.timeinmins);
            String xaxisName = mResources.getString(R.string.fps);
            String chartTitle = "Framerate";

            GenUtils.stylechart(this.fpsValuesChart, yAxis, fpsPerFrameDateTimeAxis, chartTitle, xaxisName, yaxisName);

            LineSeriesStyle seriesStyle = (LineSeriesStyle)fpsSeries.getStyle();
            // Doubles the default line width and fills the area under the line with a flat
            // translucent grey.
            seriesStyle.setLineWidth(seriesStyle.getLineWidth() * 2);
            seriesStyle.setFillStyle(SeriesStyle.FillStyle.FLAT);
            seriesStyle.setAreaColor(Color.argb(115,57,57,70));
            seriesStyle.setAreaColorBelowBaseline(Color.argb(115,57,57,70));
            seriesStyle.setAreaLineColor(Color.rgb(51,51,51));
            seriesStyle.setLineColor(Color.rgb(51,51,51));

            PointStyle pointStyle = seriesStyle.getPointStyle();
            pointStyle.setPointsShown(true);
            pointStyle.setRadius(2.5f * 1.8f);
            pointStyle.setColor(Color.argb(232, 51,51,51));
            pointStyle.setInnerRadius(2.75f);
            pointStyle.setInnerColor(Color.argb(195, 255,115,2));

            fpsSeries.setCrosshairEnabled(true);

            this.fpsValuesChart.addSeries(fpsSeries);

            GenUtils.updateDateFormatSessionLongerOneHour(fpsPerFrameDateTimeAxis);

            // For data longer than 50000 ms, the axis opens on only the first 50 seconds, from 1
            // ms to 50000 ms; shorter data keeps the axis default.
            if (((DateRange) fpsPerFrameDateTimeAxis.getDataRange()).getMaximum().getTime() > 50000)
                fpsPerFrameDateTimeAxis.requestCurrentDisplayedRange(new Date(1), new Date(50000));

            // Keeps the user's pan and zoom when the data is updated, instead of resetting to the
            // full range.
            fpsPerFrameDateTimeAxis.setCurrentDisplayedRangePreservedOnUpdate(true);
            yAxis.setCurrentDisplayedRangePreservedOnUpdate(true);

            fpsValuesChart.redrawChart();
        }

        // Counted down outside the null check, so the thread waiting in loadChart is released even
        // when the chart is missing.
        latch.countDown();
    }

    @Override
    public void onTrackingInfoChanged(Crosshair crosshair, DataPoint<?, ?> primaryDataPoint, DataPoint<?, ?> secondaryDataPoint, DataPoint<?, ?> tertiaryDataPoint) {

    }

    @Override
    public void onCrosshairActivationStateChanged(ShinobiChart chart) {

    }

    @Override
    public void bitmapUpdated(final Bitmap bmp) {

        // Called from the image thread, so the bitmap is posted to the UI thread, the only thread
        // allowed to touch Android views.
        parentActivity.runOnUiThread(new Runnable() {
            public void run() {

                myImage.setImageBitmap(bmp);

            }
        });
    }

    /**
     * Shows the given drawable in place of screenshots and hides the rotate image. When called
     * from fpsChartLoaded it is already on the UI thread, where runOnUiThread runs the action at
     * once.
     */
    private void setScreenshotsNotAvailableDrawable(final int drawableID) {

        parentActivity.runOnUiThread(new Runnable() {
            public void run() {

                myImage.setImageResource(drawableID);

                ImageView rotateImage = (ImageView) parentActivity.findViewById(R.id.rotateimage);
                rotateImage.setVisibility(View.GONE);

            }
        });

    }

    @Override
    public void onSeriesSelectionStateChanged(Series<?> series) {

    }

    public void removeSeries() {

        // Does nothing until a selection has created both guide series.
        if(fpsValuesChart != null && seriesX != null && seriesY != null) {
            fpsValuesChart.removeSeries(seriesX);
            fpsValuesChart.removeSeries(seriesY);
        }

    }

    @Override
    public void animateCharts() {

        // Skipped when the chart fragment gave no chart.
        if (fpsValuesChart != null)
            GenUtils.dragOnChart(fpsLinLayoutChart, fpsValuesChart);

    }


}
