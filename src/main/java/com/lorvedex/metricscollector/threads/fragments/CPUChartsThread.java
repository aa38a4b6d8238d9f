/*
 * Loads trace data for several CPU and memory charts on background loader threads, turns it into
 * chart series and passes each result to the ChartsDataLoadedListener along with an integer type
 * id. run() starts the memory and states loaders itself and also starts the CPU info loader; the
 * info loader's cpuInfoLoaded callback then starts the usage and frequency loaders with the
 * reported core count. Each loader reports back through the listener methods, which store data in
 * fields and count down one CountDownLatch per chart. run() waits on those latches in a fixed
 * order (states, usage, frequency, memory) and builds each chart once its latch opens. The show
 * flags and type ids are read by run(), so set them before it runs.
 */
package com.lorvedex.metricscollector.threads.fragments;

import android.app.Activity;

import com.lorvedex.metricscollector.dataclasses.CpuUsageData;
import com.lorvedex.metricscollector.interfaces.CPUFrequencyLoadedListener;
import com.lorvedex.metricscollector.interfaces.CPUInfoLoadedListener;
import com.lorvedex.metricscollector.interfaces.CPUStatesLoadedListener;
import com.lorvedex.metricscollector.interfaces.CPUUsageLoadedListener;
import com.lorvedex.metricscollector.interfaces.ChartsDataLoadedListener;
import com.lorvedex.metricscollector.interfaces.MemUsageLoadedListener;
import com.lorvedex.metricscollector.threads.CPUFrequencyLoaderThread;
import com.lorvedex.metricscollector.threads.CPUInfoLoaderThread;
import com.lorvedex.metricscollector.threads.CPUStatesLoaderThread;
import com.lorvedex.metricscollector.threads.CPUUsageLoaderThread;
import com.lorvedex.metricscollector.threads.MemUsageLoaderThread;
import com.shinobicontrols.charts.ColumnSeries;
import com.shinobicontrols.charts.DataPoint;
import com.shinobicontrols.charts.LineSeries;
import com.shinobicontrols.charts.PieSeries;
import com.shinobicontrols.charts.Series;
import com.shinobicontrols.charts.SimpleDataAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Acts as the listener for every loader it starts, so the loader callbacks below run on the loader
 * threads while run() blocks on the latches.
 */
public class CPUChartsThread extends ChartThread implements CPUFrequencyLoadedListener, CPUInfoLoadedListener, CPUStatesLoadedListener, CPUUsageLoadedListener, MemUsageLoadedListener{

    /**
     * Every flag starts false, so no chart is produced unless its setter is called before run().
     * The cores-usage and threads-pie flags only take effect when showCpuUsageChart is also true.
     */
    private boolean showCpuStatesChart = false;
    private boolean showCpuUsageChart = false;
    private boolean showCpuCoresUsageChart = false;
    private boolean showCpuFrequencyChart = false;
    private boolean showMemUsageChart = false;
    private boolean showThreadsPieChart = false;

    private CPUInfoLoaderThread cpuInfoThread;

    /**
     * Integer ids handed to the listener with each finished series so the receiver can tell the
     * results apart. Each setter below replaces one of them.
     */
    private int dataUsageType = 4;
    private int dataStatesType = 3;
    private int dataCoresUsageType = 5;
    private int cpuFrequencyDataType = 6;
    private int cpuOnDataType = 7;
    private int memUsageType = 36;
    private int threadsPieDataType = 37;

    /**
     * Set by cpuUsageLoaded on a loader thread and read by chartCpuUsage, chartThreadsPie and
     * chartCpuCoresUsage after cpuUsageChartLatch opens. The latch's countDown/await pair makes
     * the write visible to this thread.
     */
    private CpuUsageData cpuData;

    /**
     * Each latch is created with a count of 1 in run(), and only when its chart is enabled. The
     * matching callback must therefore never fire for a disabled chart, or countDown would hit a
     * null latch.
     */
    private CountDownLatch cpuUsageChartLatch,
                           cpuStatesChartLatch,
                           cpuFrequencyChartLatch,
                           memUsageChartLatch;

    private MemUsageLoaderThread memUsageThread;

    /**
     * State frequencies and their percentages, stored by cpuStatesLoaded and paired by index in
     * chartCpuStates.
     */
    private List<Integer> sFreqs;
    private ArrayList<Float> sCPUFreqPct;

    /**
     * Four memory series, taken from memValues indexes 0 to 3, all indexed against
     * sRelativeMemUsageTimeStamps.
     */
    private ArrayList<Integer> sMemTotalUsage;
    private ArrayList<Integer> sMemNativeUsage;
    private ArrayList<Integer> sMemDalvikUsage;
    private ArrayList<Integer> sMemOtherUsage;

    /**
     * One inner list per core, each indexed by sample against sRelativeCpuFrequencyTimeStamps.
     */
    private ArrayList<ArrayList<Float>> sCpuFrequency;
    private ArrayList<ArrayList<Boolean>> sCpuOn;

    private ArrayList<Long> sRelativeMemUsageTimeStamps;
    private ArrayList<Long> sRelativeCpuFrequencyTimeStamps;

    /**
     * Reported by cpuInfoLoaded and used by chartCpuFrequency to stack the per-core frequency
     * lines into separate bands.
     */
    private float minFreq, maxFreq;

    public void setShowThreadsPieChart(boolean showThreadsPieChart) {
        this.showThreadsPieChart = showThreadsPieChart;
    }

    public boolean isShowThreadsPieChart() {
        return showThreadsPieChart;
    }

    public int getThreadsPieDataType() {
        return threadsPieDataType;
    }

    public void setThreadsPieDataType(int threadsPieDataType) {
        this.threadsPieDataType = threadsPieDataType;
    }

    public CPUChartsThread(ChartsDataLoadedListener listener, Activity activity) {
        super(listener, activity);
    }

    public void setCpuOnDataType(int cpuOnDataType) {
        this.cpuOnDataType = cpuOnDataType;
    }

    public int getCpuOnDataType() {
        return cpuOnDataType;
    }

    public void setCpuFrequencyDataType(int cpuFrequencyDataType) {
        this.cpuFrequencyDataType = cpuFrequencyDataType;
    }

    public int getCpuFrequencyDataType() {
        return cpuFrequencyDataType;
    }

    public void setCoresUsageDataType(int coresUsageDataType) {
        this.dataCoresUsageType = coresUsageDataType;
    }

    public int getCoresUsageDataType() {
        return this.dataCoresUsageType;
    }

    public void setUsageDataType(int usageDataType) {
        this.dataUsageType = usageDataType;
    }

    public int getUsageDataType() {
        return this.dataUsageType;
    }

    public void setStatesDataType (int statesDataType) {
        this.dataStatesType = statesDataType;
    }

    public int getStatesDataType () {
        return this.dataStatesType;
    }

    public int getMemUsageType() {
        return memUsageType;
    }

    public void setMemUsageType(int memUsageType) {
        this.memUsageType = memUsageType;
    }

    public void setShowCpuUsageChart(boolean showCpuUsageChart) {
        this.showCpuUsageChart = showCpuUsageChart;
    }

    public void setShowCpuFrequencyChart(boolean showCpuFrequencyChart) {
        this.showCpuFrequencyChart = showCpuFrequencyChart;
    }

    public void setShowCpuCoresUsageChart(boolean showCpuCoresUsageChart) {
        this.showCpuCoresUsageChart = showCpuCoresUsageChart;
    }

    public void setShowCpuStatesChart(boolean showCpuStatesChart) {
        this.showCpuStatesChart = showCpuStatesChart;
    }

    public void setShowMemUsageChart(boolean showMemUsageChart) {
        this.showMemUsageChart = showMemUsageChart;
    }

    /**
     * The latches are created before any loader that could count them down is started. The CPU
     * info loader is started last because its callback starts the usage and frequency loaders.
     */
    @Override
    public void run() {

        // The memory loader needs no CPU info, so it starts at once and runs alongside the others.
        if (showMemUsageChart) {
            memUsageChartLatch = new CountDownLatch(1);
            memUsageThread = new MemUsageLoaderThread(this);
            memUsageThread.setFileName(getFilePath());
            memUsageThread.setMinAbsTS(getMinAbsTS());
            memUsageThread.start();
        }

        if (showCpuStatesChart) {
            cpuStatesChartLatch = new CountDownLatch(1);
            CPUStatesLoaderThread cpuStatesLoaderThread = new CPUStatesLoaderThread( this );
            cpuStatesLoaderThread.setFileName(getFilePath());
            cpuStatesLoaderThread.start();
        }

        // No loader is started here; cpuInfoLoaded starts the frequency and usage loaders once the
        // core count is known.
        if (showCpuFrequencyChart) {
            cpuFrequencyChartLatch = new CountDownLatch(1);
        }

        if (showCpuUsageChart) {
            cpuUsageChartLatch = new CountDownLatch(1);
        }

        // Started once the latches exist: its callback starts the loaders that release them.
        cpuInfoThread = new CPUInfoLoaderThread( this );
        cpuInfoThread.setFileName(getFilePath());
        cpuInfoThread.start();

        // On interrupt the stack trace is printed and charting continues with whatever the fields
        // currently hold.
        if (showCpuStatesChart) {
            try {
                cpuStatesChartLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            chartCpuStates();
        }

        // The threads pie and cores usage charts reuse cpuData, so they are built only after this
        // latch opens.
        if (showCpuUsageChart) {
            try {
                cpuUsageChartLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            chartCpuUsage();
            // chartThreadsPie sends its own listener result, so with both flags set the listener
            // receives the usage series first and then the pie.
            if (showThreadsPieChart){
                chartThreadsPie();
            }
            if (showCpuCoresUsageChart) {
                chartCpuCoresUsage();
            }
        }

        // A single latch covers both chartCpuFrequency and chartCpuOn, because both read the same
        // timestamps and per-core lists.
        if (showCpuFrequencyChart) {
            try {
                cpuFrequencyChartLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            chartCpuFrequency();
            chartCpuOn();
        }

        if (showMemUsageChart) {
            try {
                memUsageChartLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            chartMemUsage();
        }

    }

    /**
     * Builds a pie from the first row of thread usage and thread names, pairing entries by index.
     * If the usage values sum below 100, an "Others" slice fills the gap. For example, 40 and 25
     * sum to 65, so "Others" gets 35.
     */
    private void chartThreadsPie(){
        SimpleDataAdapter<String, Float> clhcChartAdapter = new SimpleDataAdapter<String, Float>();
        float s = 0;
        if (cpuData.getThreadsUsage().size() > 0){
            for (int i = 0; i < cpuData.getThreadsUsage().get(0).size(); i++ ) {
                clhcChartAdapter.add(new DataPoint<String, Float>(cpuData.getThreadsName().get(0).get(i), cpuData.getThreadsUsage().get(0).get(i)));
                s += cpuData.getThreadsUsage().get(0).get(i);
            }
            if ( s < 100 ) {
                clhcChartAdapter.add(new DataPoint<String, Float>("Others", 100 - s));
            }
            PieSeries pieSeries = new PieSeries();
            pieSeries.setDataAdapter(clhcChartAdapter);
            getListener().dataLoaded(threadsPieDataType, pieSeries);
        }else {
            getListener().dataLoaded(threadsPieDataType, null);
        }
    }

    /**
     * Builds the total CPU usage line. When cpuData reports self metrics, it also builds the
     * metrics and daemon lines, all on the same time axis. The usage, metrics, daemon and relative
     * timestamp lists are read with the same index, so each must be at least as long as
     * getCpuUsage().
     */
    private void chartCpuUsage() {
        SimpleDataAdapter<Date, Float> cuChartAdapter = new SimpleDataAdapter<Date, Float>();
        SimpleDataAdapter<Date, Float> metricsUsageAdapter = new SimpleDataAdapter<Date, Float>();
        SimpleDataAdapter<Date, Float> daemonUsageAdapter = new SimpleDataAdapter<Date, Float>();

        boolean selfmetrics = cpuData.isSelfMetrics();

        if (cpuData.getCpuUsage().size() > 0) {
            // A first relative timestamp of 0 is plotted at Date(1), one millisecond, instead of
            // Date(0). Every other point is placed at relative timestamp times
            // getMillisecMultiplier(). With a multiplier of 1000, a timestamp of 5 becomes
            // Date(5000).
            if (cpuData.getRelativeCpuUsageTimeStamps().get(0) == 0) {
                cuChartAdapter.add(new DataPoint<Date, Float>(new Date(1), cpuData.getCpuUsage().get(0)));
                if (selfmetrics) {
                    metricsUsageAdapter.add(new DataPoint<Date, Float>(new Date(1), cpuData.getCpuUsageMetrics().get(0)));
                    daemonUsageAdapter.add(new DataPoint<Date, Float>(new Date(1), cpuData.getCpuUsageDaemon().get(0)));
                }
            }
            else {
                cuChartAdapter.add(new DataPoint<Date, Float>(new Date(cpuData.getRelativeCpuUsageTimeStamps().get(0) * getMillisecMultiplier()), cpuData.getCpuUsage().get(0)));
                if (selfmetrics) {
                    metricsUsageAdapter.add(new DataPoint<Date, Float>(new Date(cpuData.getRelativeCpuUsageTimeStamps().get(0) * getMillisecMultiplier()), cpuData.getCpuUsageMetrics().get(0)));
                    daemonUsageAdapter.add(new DataPoint<Date, Float>(new Date(cpuData.getRelativeCpuUsageTimeStamps().get(0) * getMillisecMultiplier()), cpuData.getCpuUsageDaemon().get(0)));
                }
            }

        }
        // Starts at 1 because index 0 was handled by the special case above. With an empty usage
        // list, both parts add nothing and the listener gets empty series.
        for (int i = 1; i < cpuData.getCpuUsage().size(); i++) {
            cuChartAdapter.add(new DataPoint<Date, Float>(new Date(cpuData.getRelativeCpuUsageTimeStamps().get(i) * getMillisecMultiplier()), cpuData.getCpuUsage().get(i)));
            if (selfmetrics) {
                metricsUsageAdapter.add(new DataPoint<Date, Float>(new Date(cpuData.getRelativeCpuUsageTimeStamps().get(i) * getMillisecMultiplier()), cpuData.getCpuUsageMetrics().get(i)));
                daemonUsageAdapter.add(new DataPoint<Date, Float>(new Date(cpuData.getRelativeCpuUsageTimeStamps().get(i) * getMillisecMultiplier()), cpuData.getCpuUsageDaemon().get(i)));
            }
        }
        LineSeries cuChartSeries = new LineSeries();
        cuChartSeries.setCrosshairEnabled(true);
        cuChartSeries.setDataAdapter(cuChartAdapter);
        cuChartSeries.setSelectionMode(Series.SelectionMode.POINT_SINGLE);


        LineSeries metricsUsageSeries = new LineSeries();
        metricsUsageSeries.setDataAdapter(metricsUsageAdapter);

        LineSeries daemonUsageSeries = new LineSeries();
        daemonUsageSeries.setDataAdapter(daemonUsageAdapter);

        LineSeries[] series;

        // The array length tells the listener which layout it got: three series with self metrics,
        // otherwise one.
        if (selfmetrics) {
            series = new LineSeries[]{
                    cuChartSeries,
                    metricsUsageSeries,
                    daemonUsageSeries
            };
        } else {
            series = new LineSeries[]{
                    cuChartSeries
            };
        }
        getListener().dataLoaded(dataUsageType, series);
    }

    /**
     * Produces one line for total usage followed by one line per core. With 4 cores in
     * getCoresUsage(), the listener receives 5 series: index 0 is total and index i+1 is core i.
     */
    private void chartCpuCoresUsage() {
        ArrayList<SimpleDataAdapter<Date, Float>> coresUsageChartAdapterList = new ArrayList<SimpleDataAdapter<Date, Float>>();

        for (int i = 0; i < cpuData.getCoresUsage().size() + 1; i++ ) {
            coresUsageChartAdapterList.add(new SimpleDataAdapter<Date, Float>());
        }

        // The sample count comes from getTotalCpuUsage(), so each core list and the relative
        // timestamps must have at least that many entries.
        if (cpuData.getTotalCpuUsage().size() > 0) {
            if (cpuData.getRelativeCpuUsageTimeStamps().get(0) == 0) {
                coresUsageChartAdapterList.get(0).add(new DataPoint<Date, Float>(new Date(1), cpuData.getTotalCpuUsage().get(0)));
                for (int i = 0; i < cpuData.getCoresUsage().size(); i++ ) {
                    coresUsageChartAdapterList.get(i+1).add(new DataPoint<Date, Float>(new Date(1), cpuData.getCoresUsage().get(i).get(0)));
                }
            }else{
                coresUsageChartAdapterList.get(0).add(new DataPoint<Date, Float>(new Date(cpuData.getRelativeCpuUsageTimeStamps().get(0) * getMillisecMultiplier()), cpuData.getTotalCpuUsage().get(0)));
                for (int i = 0; i < cpuData.getCoresUsage().size(); i++ ) {
                    coresUsageChartAdapterList.get(i+1).add(new DataPoint<Date, Float>(new Date(cpuData.getRelativeCpuUsageTimeStamps().get(0) * getMillisecMultiplier()), cpuData.getCoresUsage().get(i).get(0)));
                }
            }
        }

        for (int i = 1; i < cpuData.getTotalCpuUsage().size(); i++) {
            coresUsageChartAdapterList.get(0).add(new DataPoint<Date, Float>(new Date(cpuData.getRelativeCpuUsageTimeStamps().get(i) * getMillisecMultiplier()), cpuData.getTotalCpuUsage().get(i)));
        }

        // Each core line uses the same timestamps and the same index-0 rule as the total line
        // above.
        for (int i = 0; i < cpuData.getCoresUsage().size(); i++) {
            for (int j = 1; j < cpuData.getTotalCpuUsage().size(); j++) {
                coresUsageChartAdapterList.get(i+1).add(new DataPoint<Date, Float>(new Date(cpuData.getRelativeCpuUsageTimeStamps().get(j) * getMillisecMultiplier()), cpuData.getCoresUsage().get(i).get(j)));
            }
        }

        ArrayList<LineSeries> coresUsageChartSeriesList = new ArrayList<LineSeries>();

        for (SimpleDataAdapter<Date, Float> chartAdapter : coresUsageChartAdapterList) {
            LineSeries cuChartSeries = new LineSeries();
            cuChartSeries.setDataAdapter(chartAdapter);
            cuChartSeries.setSelectionMode(Series.SelectionMode.POINT_SINGLE);
            coresUsageChartSeriesList.add(cuChartSeries);
        }

        getListener().dataLoaded(dataCoresUsageType, coresUsageChartSeriesList);
    }

    /**
     * x is the frequency divided by 1000 with integer division, so 1400500 becomes 1400. The i++
     * inside the call runs after sFreqs.get(i) is evaluated, so both values come from the same
     * index.
     */
    private void chartCpuStates() {
        SimpleDataAdapter<Integer, Float> ctChartAdapter = new SimpleDataAdapter<Integer, Float>();
        // Only every second frequency state is charted
        for (int i = 0; i < sFreqs.size(); i++)
            ctChartAdapter.add(new DataPoint<Integer, Float>(sFreqs.get(i)/1000, sCPUFreqPct.get(i++)));

        ColumnSeries ctChartSeries = new ColumnSeries();
        ctChartSeries.setCrosshairEnabled(true);
        ctChartSeries.setDataAdapter(ctChartAdapter);

        getListener().dataLoaded(dataStatesType, ctChartSeries);
    }

    /**
     * Stacks the cores into non-overlapping bands. Core k is plotted at its frequency plus k times
     * (maxFreq - minFreq + 100). With minFreq 300 and maxFreq 1500, core 0 is drawn as read, core
     * 1 is shifted up by 1300 and core 2 by 2600. That leaves a 100-unit gap between bands when
     * readings stay within min and max.
     */
    private void chartCpuFrequency() {
        ArrayList<SimpleDataAdapter<Date, Float>> cfChartAdapterList = new ArrayList<SimpleDataAdapter<Date, Float>>();

        for (int k = 0; k < sCpuFrequency.size(); k++) {
            cfChartAdapterList.add(new SimpleDataAdapter<Date, Float>());
        }

        // margin starts 100 below minFreq because each core first adds 100. Core 0 therefore gets
        // exactly minFreq, which cancels the subtraction in the data point.
        float margin = minFreq - 100;
        float step = maxFreq - minFreq;

        for (int k = 0; k<sCpuFrequency.size(); k++) {
            margin += 100;
            for (int i = 0; i < sRelativeCpuFrequencyTimeStamps.size(); i++) {
                cfChartAdapterList.get(k).add(
                        new DataPoint<Date, Float>( new Date(sRelativeCpuFrequencyTimeStamps.get(i) * getMillisecMultiplier()), sCpuFrequency.get(k).get(i) - minFreq + margin )
                );
            }
            margin+=step;
        }

        ArrayList<LineSeries> cfChartSeriesList = new ArrayList<LineSeries>();

        for (SimpleDataAdapter<Date, Float> chartAdapter : cfChartAdapterList) {
            LineSeries cuChartSeries = new LineSeries();
            cuChartSeries.setDataAdapter(chartAdapter);
            cuChartSeries.setSelectionMode(Series.SelectionMode.POINT_SINGLE);
            cfChartSeriesList.add(cuChartSeries);
        }

        getListener().dataLoaded(cpuFrequencyDataType, cfChartSeriesList);
    }

    /**
     * Draws each core as an on/off step line in its own pair of levels. Core k sits at 2k+1 when
     * active and 2k when inactive. The x values are the raw relative timestamps as Long, not Dates
     * like the other time charts.
     */
    private void chartCpuOn() {
        ArrayList<SimpleDataAdapter<Long, Integer>> coChartAdapterList = new ArrayList<SimpleDataAdapter<Long, Integer>>();

        for (int k = 0; k < sCpuOn.size(); k++) {
            coChartAdapterList.add(new SimpleDataAdapter<Long, Integer>());
        }

        int dataOffset[] = {1, 0};  //1 - Core is Active;  0 - Core is In-Active

        // Each sCpuOn row is read with every timestamp index, so each row must have at least as
        // many entries as sRelativeCpuFrequencyTimeStamps.
        for (int k = 0; k < sCpuOn.size(); k++) {
            for (int i = 0; i < sRelativeCpuFrequencyTimeStamps.size(); i++) {
                if (sCpuOn.get(k).get(i))
                    coChartAdapterList.get(k).add(new DataPoint<Long, Integer>(sRelativeCpuFrequencyTimeStamps.get(i), dataOffset[0]));
                else
                    coChartAdapterList.get(k).add(new DataPoint<Long, Integer>(sRelativeCpuFrequencyTimeStamps.get(i), dataOffset[1]));
            }

            // Shifting both levels by 2 after each core keeps core k+1 directly above core k
            // without overlap.
            dataOffset[0] += 2;
            dataOffset[1] += 2;
        }

        ArrayList<LineSeries> coChartSeriesList = new ArrayList<LineSeries>();

        for (SimpleDataAdapter<Long, Integer> chartAdapter : coChartAdapterList) {
            LineSeries coChartSeries = new LineSeries();
            coChartSeries.setDataAdapter(chartAdapter);
            coChartSeries.setSelectionMode(Series.SelectionMode.POINT_SINGLE);
            coChartSeriesList.add(coChartSeries);
        }

        getListener().dataLoaded(cpuOnDataType, coChartSeriesList);
    }

    /**
     * Builds four lines (total, native, Dalvik, other) and sends them in that order as one array.
     * The first sample follows the same Date(1) rule as chartCpuUsage.
     */
    private void chartMemUsage () {
        SimpleDataAdapter<Date, Integer> memTChartAdapter = new SimpleDataAdapter<Date, Integer>();
        SimpleDataAdapter<Date, Integer> memNChartAdapter = new SimpleDataAdapter<Date, Integer>();
        SimpleDataAdapter<Date, Integer> memDChartAdapter = new SimpleDataAdapter<Date, Integer>();
        SimpleDataAdapter<Date, Integer> memOChartAdapter = new SimpleDataAdapter<Date, Integer>();

        // Only the total list's size is checked, yet index 0 is read from all four lists. The
        // loader is therefore expected to fill them to the same length.
        if (sMemTotalUsage.size() > 0) {
            if (sRelativeMemUsageTimeStamps.get(0) == 0) {
                memTChartAdapter.add(new DataPoint<Date, Integer>(new Date(1), sMemTotalUsage.get(0)));
                memNChartAdapter.add(new DataPoint<Date, Integer>(new Date(1), sMemNativeUsage.get(0)));
                memDChartAdapter.add(new DataPoint<Date, Integer>(new Date(1), sMemDalvikUsage.get(0)));
                memOChartAdapter.add(new DataPoint<Date, Integer>(new Date(1), sMemOtherUsage.get(0)));
            }
            else {
                memTChartAdapter.add(new DataPoint<Date, Integer>(new Date(sRelativeMemUsageTimeStamps.get(0) * getMillisecMultiplier()), sMemTotalUsage.get(0)));
                memNChartAdapter.add(new DataPoint<Date, Integer>(new Date(sRelativeMemUsageTimeStamps.get(0) * getMillisecMultiplier()), sMemNativeUsage.get(0)));
                memDChartAdapter.add(new DataPoint<Date, Integer>(new Date(sRelativeMemUsageTimeStamps.get(0) * getMillisecMultiplier()), sMemDalvikUsage.get(0)));
                memOChartAdapter.add(new DataPoint<Date, Integer>(new Date(sRelativeMemUsageTimeStamps.get(0) * getMillisecMultiplier()), sMemOtherUsage.get(0)));
            }
        }

        // Each series loops over its own length but reads the shared timestamp list, so no value
        // list may be longer than the timestamps.
        for (int i = 1; i<sMemTotalUsage.size(); i++)
            memTChartAdapter.add(new DataPoint<Date, Integer>(new Date(sRelativeMemUsageTimeStamps.get(i) * getMillisecMultiplier()), sMemTotalUsage.get(i)));

        for (int i = 1; i<sMemNativeUsage.size(); i++)
            memNChartAdapter.add(new DataPoint<Date, Integer>(new Date(sRelativeMemUsageTimeStamps.get(i) * getMillisecMultiplier()), sMemNativeUsage.get(i)));

        for (int i = 1; i<sMemDalvikUsage.size(); i++)
            memDChartAdapter.add(new DataPoint<Date, Integer>(new Date(sRelativeMemUsageTimeStamps.get(i) * getMillisecMultiplier()), sMemDalvikUsage.get(i)));

        for (int i = 1; i<sMemOtherUsage.size(); i++)
            memOChartAdapter.add(new DataPoint<Date, Integer>(new Date(sRelativeMemUsageTimeStamps.get(i) * getMillisecMultiplier()), sMemOtherUsage.get(i)));

        LineSeries memTChartSeries = new LineSeries();
        memTChartSeries.setDataAdapter(memTChartAdapter);
        memTChartSeries.setSelectionMode(Series.SelectionMode.POINT_SINGLE);

        LineSeries memNChartSeries = new LineSeries();
        memNChartSeries.setDataAdapter(memNChartAdapter);
        memNChartSeries.setSelectionMode(Series.SelectionMode.POINT_SINGLE);

        LineSeries memDChartSeries = new LineSeries();
        memDChartSeries.setDataAdapter(memDChartAdapter);
        memDChartSeries.setSelectionMode(Series.SelectionMode.POINT_SINGLE);

        LineSeries memOChartSeries = new LineSeries();
        memOChartSeries.setDataAdapter(memOChartAdapter);
        memOChartSeries.setSelectionMode(Series.SelectionMode.POINT_SINGLE);

        getListener().dataLoaded(memUsageType,
                new LineSeries[] {memTChartSeries, memNChartSeries, memDChartSeries, memOChartSeries});
    }

    /**
     * Stores the usage data and hands the same object to the parent activity. It does not open the
     * usage latch; that waits for cpuRelativeTSLoaded.
     */
    @Override
    public void cpuUsageLoaded(CpuUsageData cpuUsageData) {
        this.cpuData = cpuUsageData;
        getParentActivity().setCpuData(cpuData);
    }

    /**
     * Left empty because chartCpuCoresUsage reads per-core values straight from cpuData.
     */
    @Override
    public void cpuCoresUsageLoaded() {

    }

    @Override
    public void cpuMedianLoaded() {

    }

    /**
     * This is the only release of cpuUsageChartLatch. Charting therefore relies on cpuUsageLoaded
     * having already set cpuData, or the chart methods would read a null.
     */
    @Override
    public void cpuRelativeTSLoaded() {
        cpuUsageChartLatch.countDown();
    }

    /**
     * memValues must hold at least four lists, in the order total, native, Dalvik, other. The
     * fields are assigned before countDown so run() sees them after await.
     */
    @Override
    public void memUsageLoaded(ArrayList<Long> memTimeStamps, ArrayList<Long> sRelativeMemUsageTimeStamps, ArrayList<ArrayList<Integer>> memValues, Boolean androidMem) {
        this.sMemTotalUsage = memValues.get(0);
        this.sMemNativeUsage = memValues.get(1);
        this.sMemDalvikUsage = memValues.get(2);
        this.sMemOtherUsage = memValues.get(3);
        this.sRelativeMemUsageTimeStamps = sRelativeMemUsageTimeStamps;
        memUsageChartLatch.countDown();
    }

    @Override
    public void memMedianLoaded(int median) {

    }

    /**
     * Opens the states latch as soon as the percentages and frequencies are stored.
     */
    @Override
    public void cpuStatesLoaded(List<Long> cpuDates, ArrayList<Float> cpuPcts, List<Integer> freqs) {
        this.sCPUFreqPct = cpuPcts;
        this.sFreqs = freqs;
        cpuStatesChartLatch.countDown();
    }

    /**
     * Only stores the per-core lists; the timestamps used for charting arrive later through
     * cpuFreqRelativeTSLoaded, which is what releases the frequency latch.
     */
    @Override
    public void cpuFrequencyLoaded(ArrayList<ArrayList<Boolean>> sCpuOn, ArrayList<ArrayList<Float>> sCpuFrequency, ArrayList<Long> relativeTimeStamps) {
        this.sCpuFrequency = sCpuFrequency;
        this.sCpuOn = sCpuOn;
    }

    /**
     * chartCpuFrequency and chartCpuOn both wait on this release. They therefore rely on
     * cpuFrequencyLoaded having already stored sCpuFrequency and sCpuOn.
     */
    @Override
    public void cpuFreqRelativeTSLoaded(ArrayList<Long> relativeTimeStamps) {
        this.sRelativeCpuFrequencyTimeStamps = relativeTimeStamps;
        cpuFrequencyChartLatch.countDown();
    }

    /**
     * maxFreq and minFreq are stored before the frequency loader starts, so they are set before
     * any frequency chart is built. The core count is passed to both loaders so they know how many
     * per-core columns to read.
     */
    @Override
    public void cpuInfoLoaded(String cpuModel, String cpuHardware, int numberOfCores, float maxFreq, float minFreq) {
        this.maxFreq = maxFreq;
        this.minFreq = minFreq;

        if (showCpuUsageChart) {
            CPUUsageLoaderThread cpuUsageLoaderThread = new CPUUsageLoaderThread( this );
            cpuUsageLoaderThread.setFileName(getFilePath());
            cpuUsageLoaderThread.setMinAbsTS(getMinAbsTS());
            cpuUsageLoaderThread.setNumCores(numberOfCores);
            cpuUsageLoaderThread.start();
        }

        if (showCpuFrequencyChart) {
            CPUFrequencyLoaderThread cpuFrequencyLoaderThread = new CPUFrequencyLoaderThread(this);
            cpuFrequencyLoaderThread.setFileName(getFilePath());
            cpuFrequencyLoaderThread.setMinAbsTS(getMinAbsTS());
            cpuFrequencyLoaderThread.setNumCores(numberOfCores);
            cpuFrequencyLoaderThread.start();
        }
    }
}
