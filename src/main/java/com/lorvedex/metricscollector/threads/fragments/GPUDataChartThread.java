/*
 * Loads GPU usage samples through a GPUUsageLoaderThread and sends them to the listener as one
 * LineSeries tagged with dataType. run() starts the loader and waits on a latch that
 * gpuRelativeTSLoaded opens. gpuUsageLoaded only stores the values, so it must be called before
 * the timestamps arrive for the chart to include them.
 */
package com.lorvedex.metricscollector.threads.fragments;

import android.app.Activity;

import com.lorvedex.metricscollector.interfaces.ChartsDataLoadedListener;
import com.lorvedex.metricscollector.interfaces.GPUUsageLoadedListener;
import com.lorvedex.metricscollector.threads.GPUUsageLoaderThread;
import com.shinobicontrols.charts.DataPoint;
import com.shinobicontrols.charts.LineSeries;
import com.shinobicontrols.charts.Series;
import com.shinobicontrols.charts.SimpleDataAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

public class GPUDataChartThread extends ChartThread implements GPUUsageLoadedListener{
	private ArrayList<Float> sGpuUsage;
	private ArrayList<Long> sRelativeGpuUsageTimeStamps;
	private CountDownLatch gpuChartLatch;
	private int dataType=8;

	public GPUDataChartThread(ChartsDataLoadedListener listener, Activity parentActivity){
		super(listener, parentActivity);
	}
	
	public void setDataType(int dataType){
		this.dataType=dataType;
	}
	
	//Main thread function
	@Override
    public void run(){
		// The latch is created before the loader starts, so the callback always has a latch to
		// count down.
		this.gpuChartLatch = new CountDownLatch(1);
		
		GPUUsageLoaderThread gult = new GPUUsageLoaderThread(this);
		gult.setMinAbsTS(this.getMinAbsTS());
		gult.setFileName(this.getFilePath());
		gult.start();
		
		// now chart the data
		try {
			this.gpuChartLatch.await();
		} catch (InterruptedException e) {
			// On interrupt the trace is printed and charting goes on regardless.
			e.printStackTrace();
		}
		chartGPUUsage();
    }
	
	private void chartGPUUsage(){
		SimpleDataAdapter<Date, Float> sda_gpu = new SimpleDataAdapter<Date, Float>();
		// A first timestamp of 0 becomes Date(1); every other point is timestamp times multiplier,
		// e.g. 3 with multiplier 1000 gives 3000 ms. Values and timestamps are matched by index.
		if (sGpuUsage.size() > 0) {
			if (sRelativeGpuUsageTimeStamps.get(0) == 0)
				sda_gpu.add(new DataPoint<Date, Float>(
						new Date(1), sGpuUsage.get(0)));
			else
				sda_gpu.add(new DataPoint<Date, Float>(new Date(sRelativeGpuUsageTimeStamps.get(0)*this.getMillisecMultiplier()), sGpuUsage.get(0)));
		}

		for (int i = 1; i < sGpuUsage.size(); i++)
			sda_gpu.add(new DataPoint<Date, Float>(new Date(sRelativeGpuUsageTimeStamps.get(i)*this.getMillisecMultiplier()), sGpuUsage.get(i)));

		LineSeries lsGPU = new LineSeries();
		lsGPU.setCrosshairEnabled(true);
		lsGPU.setDataAdapter(sda_gpu);
		lsGPU.setSelectionMode(Series.SelectionMode.POINT_SINGLE);

		this.getListener().dataLoaded(dataType, lsGPU);
	}
	
	// Interface implementation
	@Override
	public void gpuUsageLoaded(ArrayList<Float> sGpuUsage,
			ArrayList<Long> sAbsoluteGpuUsageTimeStamps) {
		// The absolute timestamps are ignored; only the relative ones, delivered by the other
		// callback, are charted.
		this.sGpuUsage = sGpuUsage;
	}

	@Override
	public void gpuRelativeTSLoaded(ArrayList<Long> sRelativeGpuUsageTimeStamps) {
		this.sRelativeGpuUsageTimeStamps = sRelativeGpuUsageTimeStamps;
		
		// Opening the latch here is what lets run() move on to chartGPUUsage.
		gpuChartLatch.countDown();
	}

	/**
	 * This chart does not use the five-list and median callbacks.
	 */
	@Override
	public void gpuUsageLoaded(ArrayList<Float> fragPerc, ArrayList<Float> vertTime,
			ArrayList<Integer> vertices, ArrayList<Float> total, ArrayList<Long> timestamps) {}

	@Override
	public void gpuMedianLoaded(float perfIdxMedian) {}
}
