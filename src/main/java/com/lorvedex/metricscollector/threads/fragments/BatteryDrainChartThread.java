/*
 * Builds two chart line series, one for battery level and one for battery temperature, from
 * battery data read on a separate loader thread. run() creates a one-count latch, starts a
 * BatteryLoaderThread with the minimum absolute timestamp and file path, and blocks until
 * batLoaded() stores the loaded lists and counts the latch down. It then turns relative timestamps
 * into dates through the millisecond multiplier and hands both series, tagged with dataType, to
 * the listener.
 */
package com.lorvedex.metricscollector.threads.fragments;

import android.app.Activity;

import com.lorvedex.metricscollector.interfaces.BatLoadedListener;
import com.lorvedex.metricscollector.interfaces.ChartsDataLoadedListener;
import com.lorvedex.metricscollector.threads.BatteryLoaderThread;
import com.shinobicontrols.charts.DataPoint;
import com.shinobicontrols.charts.LineSeries;
import com.shinobicontrols.charts.Series;
import com.shinobicontrols.charts.SimpleDataAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

public class BatteryDrainChartThread extends ChartThread implements BatLoadedListener {

    private ArrayList<Integer> batLevel;
    private ArrayList<Long> batRelativeTimeStamps;
    private ArrayList<Float> batTemperature;
    private CountDownLatch batteryChartLatch;
    /**
     * Tag sent to the listener along with the series; it is 1 unless setDataType changes it before
     * the series are delivered.
     */
    private int dataType = 1;

    public BatteryDrainChartThread(ChartsDataLoadedListener listener, Activity context) {
        super(listener, context);
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    @Override
    public void run() {
        // The latch must exist before the loader can report back via batLoaded().
        batteryChartLatch = new CountDownLatch(1);

        BatteryLoaderThread batteryLoaderThread = new BatteryLoaderThread(this);
        batteryLoaderThread.setMinAbsTS(getMinAbsTS());
        batteryLoaderThread.setFileName(getFilePath());
        batteryLoaderThread.start();

        try {
            // Blocks this thread until the loader calls batLoaded, which counts the latch down
            // from the loader's side.
            batteryChartLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        chartBatteryDrain();
    }

    private void chartBatteryDrain() {
        SimpleDataAdapter dataAdapter = new SimpleDataAdapter();
        SimpleDataAdapter temperatureAdapter = new SimpleDataAdapter();
        if (batLevel.size() > 0) {
            // A first relative timestamp of 0 is plotted at 1 ms instead of at the epoch itself;
            // any other first timestamp is scaled like the rest, so 5 with a multiplier of 1000
            // would give 5000 ms.
            if (batRelativeTimeStamps.get(0) == 0) {
                dataAdapter.add(new DataPoint(new Date(1), batLevel.get(0)));
                temperatureAdapter.add(new DataPoint(new Date(1), batTemperature.get(0)));
            } else {
                dataAdapter.add(new DataPoint(new Date(batRelativeTimeStamps.get(0) * getMillisecMultiplier()), batLevel.get(0)));
                temperatureAdapter.add(new DataPoint(new Date(batRelativeTimeStamps.get(0) * getMillisecMultiplier()), batTemperature.get(0)));
            }
        }
        // Starts at index 1 because index 0 was handled above; level, temperature and timestamp
        // lists are read by the same index, so they must be the same length.
        for (int i = 1; i < batLevel.size(); i++) {
            dataAdapter.add(new DataPoint(new Date(batRelativeTimeStamps.get(i) * getMillisecMultiplier()), batLevel.get(i)));
            temperatureAdapter.add(new DataPoint(new Date(batRelativeTimeStamps.get(i) * getMillisecMultiplier()), batTemperature.get(i)));
        }

        LineSeries lineSeries = new LineSeries();
        lineSeries.setCrosshairEnabled(true);
        lineSeries.setDataAdapter(dataAdapter);
        lineSeries.setSelectionMode(Series.SelectionMode.POINT_SINGLE);

        LineSeries temperatureLineSeries = new LineSeries();
        temperatureLineSeries.setCrosshairEnabled(true);
        temperatureLineSeries.setDataAdapter(temperatureAdapter);
        temperatureLineSeries.setSelectionMode(Series.SelectionMode.POINT_SINGLE);

        // The level series comes first and the temperature series second in the array given to the
        // listener.
        getListener().dataLoaded(dataType, new LineSeries[] { lineSeries, temperatureLineSeries });
    }

    @Override
    public void batLoaded(ArrayList<Integer> batLevelData, ArrayList<Float> batTemperatureData,
            ArrayList<Long> batTimeStamps, ArrayList<Long> outputBatRelativeTimeStamps) {
        batLevel = batLevelData;
        batRelativeTimeStamps = outputBatRelativeTimeStamps;
        batTemperature = batTemperatureData;
        // The lists are assigned before the count-down, so the waiting run() sees them once await
        // returns.
        batteryChartLatch.countDown();
    }
}
