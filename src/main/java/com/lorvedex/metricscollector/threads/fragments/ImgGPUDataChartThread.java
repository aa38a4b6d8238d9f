/*
 * Loads per-sample GPU fragment, vertex-time and vertex-count data through an
 * ImgGPUUsageLoaderThread and sends three LineSeries to the listener under one dataType. run()
 * passes the minimum timestamp, the file and the millisecond multiplier to the loader, then waits
 * on a latch. The five-list gpuUsageLoaded stores the lists, and gpuRelativeTSLoaded stores the
 * timestamps and opens the latch. The vertex-count series keeps only counts above zero and below
 * ten times their median, which numOfVerticesMedian takes from a sorted copy.
 */
package com.lorvedex.metricscollector.threads.fragments;

import android.app.Activity;

import com.lorvedex.metricscollector.interfaces.ChartsDataLoadedListener;
import com.lorvedex.metricscollector.interfaces.GPUUsageLoadedListener;
import com.lorvedex.metricscollector.threads.ImgGPUUsageLoaderThread;
import com.shinobicontrols.charts.DataPoint;
import com.shinobicontrols.charts.LineSeries;
import com.shinobicontrols.charts.Series;
import com.shinobicontrols.charts.SimpleDataAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

public class ImgGPUDataChartThread extends ChartThread implements GPUUsageLoadedListener{
	private ArrayList<Float> sVertex, sFragments;
	private ArrayList<Integer> sNumVertices;
	private ArrayList<Long> sRelativeGpuUsageTimeStamps;
	private CountDownLatch gpuChartLatch;
	private int dataType=8;

	public ImgGPUDataChartThread(ChartsDataLoadedListener listener, Activity parentActivity){
		super(listener, parentActivity);
	}
	
	public void setDataType(int dataType){
		this.dataType=dataType;
	}
	
	//Main thread function
	@Override
    public void run(){
		this.gpuChartLatch = new CountDownLatch(1);
		
		ImgGPUUsageLoaderThread gult = new ImgGPUUsageLoaderThread(this);
		gult.setMinAbsTS(this.getMinAbsTS());
		gult.setFileName(this.getFilePath());
		// The multiplier goes to the loader here; chartGPUUsage uses the relative timestamps as
		// given, without multiplying them.
		gult.setMillisecMultiplier(this.getMillisecMultiplier());
		gult.start();
		
		// now chart the data
		try {
			// Only gpuRelativeTSLoaded opens the latch, so the five-list gpuUsageLoaded must
			// arrive first.
			this.gpuChartLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		chartGPUUsage();
    }
	
	private void chartGPUUsage(){

		// get median of number of vertices, so we can chart only those values under the "bloat counter"
		int median_vertices = numOfVerticesMedian();

		SimpleDataAdapter<Date, Float> sda_gpu = new SimpleDataAdapter<Date, Float>();
		SimpleDataAdapter<Date, Float> sda_gpu_frag = new SimpleDataAdapter<Date, Float>();
		SimpleDataAdapter<Date, Integer> sda_gpu_vert_cnt = new SimpleDataAdapter<Date, Integer>();
		// The fragment, vertex and count lists are indexed with the same i as the timestamps, so
		// each must be at least as long as sFragments.
		if (sFragments.size() > 0) {
			if (sRelativeGpuUsageTimeStamps.get(0) == 0){
				sda_gpu_frag.add(new DataPoint<Date, Float>(new Date(1), sFragments.get(0)));
				sda_gpu.add(new DataPoint<Date, Float>(new Date(1), sVertex.get(0)));
				// A count of 0 is skipped, as is any count at or above 10 times the median; with a
				// null list or a median of 0, the count series stays empty.
				if (this.sNumVertices!=null && this.sNumVertices.get(0)>0 && this.sNumVertices.get(0)<(10*median_vertices)){// 10 x median
					sda_gpu_vert_cnt.add(new DataPoint<Date, Integer>(new Date(1), this.sNumVertices.get(0)));
				}
			}
			else{
				sda_gpu_frag.add(new DataPoint<Date, Float>(
						new Date(sRelativeGpuUsageTimeStamps.get(0)), sFragments.get(0)));
				sda_gpu.add(new DataPoint<Date, Float>(
						new Date(sRelativeGpuUsageTimeStamps.get(0)), sVertex.get(0)));
				if (this.sNumVertices!=null && this.sNumVertices.get(0)>0 && this.sNumVertices.get(0)<(10*median_vertices)){// 10 x median
					sda_gpu_vert_cnt.add(new DataPoint<Date, Integer>(
						new Date(sRelativeGpuUsageTimeStamps.get(0)), this.sNumVertices.get(0)));
				}
			}
		}

		// For example, counts [100, 120, 5000, 0] with median 120 give a limit of 1200, so only
		// 100 and 120 are plotted, while all four fragment and vertex points are.
		for (int i = 1; i < sFragments.size(); i++){
			sda_gpu_frag.add(new DataPoint<Date, Float>(
					new Date(sRelativeGpuUsageTimeStamps.get(i)), sFragments.get(i)));
			sda_gpu.add(new DataPoint<Date, Float>(
					new Date(sRelativeGpuUsageTimeStamps.get(i)), sVertex.get(i)));
			if (this.sNumVertices!=null && this.sNumVertices.get(i)>0 && this.sNumVertices.get(i)<(10*median_vertices)){// 10 x median
				sda_gpu_vert_cnt.add(new DataPoint<Date, Integer>(
					new Date(sRelativeGpuUsageTimeStamps.get(i)), this.sNumVertices.get(i)));
			}
		}
			

		// Index 0 is fragments, index 1 is vertex time and index 2 is the filtered vertex count.
		LineSeries lsGPU[] = new LineSeries[3];
		lsGPU[0] = new LineSeries();
		lsGPU[0].setCrosshairEnabled(true);
		lsGPU[0].setDataAdapter(sda_gpu_frag);
		lsGPU[0].setSelectionMode(Series.SelectionMode.POINT_SINGLE);
		lsGPU[1] = new LineSeries();
		lsGPU[1].setCrosshairEnabled(true);
		lsGPU[1].setDataAdapter(sda_gpu);
		lsGPU[1].setSelectionMode(Series.SelectionMode.POINT_SINGLE);
		lsGPU[2] = new LineSeries();
		lsGPU[2].setCrosshairEnabled(true);
		lsGPU[2].setDataAdapter(sda_gpu_vert_cnt);
		lsGPU[2].setSelectionMode(Series.SelectionMode.POINT_SINGLE);

		this.getListener().dataLoaded(dataType, lsGPU);
	}
	
	// Interface implementation

	@Override
	public void gpuRelativeTSLoaded(ArrayList<Long> sRelativeGpuUsageTimeStamps) {
		this.sRelativeGpuUsageTimeStamps = sRelativeGpuUsageTimeStamps;
	
		gpuChartLatch.countDown();
	}
	
	@Override
	public void gpuUsageLoaded(
			ArrayList<Float> fragPerc,
			ArrayList<Float> vertTime,
			ArrayList<Integer> vertices, 
			ArrayList<Float> total,
			ArrayList<Long> timestamps) {
		// Only references are stored; total and timestamps are ignored, and charting still waits
		// for gpuRelativeTSLoaded.
		this.sFragments = fragPerc;
		this.sVertex = vertTime;
		this.sNumVertices = vertices;
	}

	@Override
	public void gpuMedianLoaded(float perfIdxMedian) {}

	/**
	 * The two-list callback is not used by this chart.
	 */
	@Override
	public void gpuUsageLoaded(ArrayList<Float> sGpuUsage,
			ArrayList<Long> sAbsoluteGpuUsageTimeStamps) {
		
	}
	
	/**
	 * Returns 0 for a null or empty list. For an even size it takes the upper of the two middle
	 * elements: sorted [0, 100, 120, 5000] gives index 2, so 120.
	 */
	private int numOfVerticesMedian(){
		int median = 0;
		if (this.sNumVertices!= null && this.sNumVertices.size()>0){
			// first copy the array, so we do not mix up the data order in the main (important!)
			@SuppressWarnings("unchecked")
			ArrayList<Integer> sortedVertices = (ArrayList<Integer>) this.sNumVertices.clone();
			// sort it
			Collections.sort(sortedVertices);
			// get the element in the middle
			median = sortedVertices.get(sortedVertices.size() / 2);
		}
		return median;
	}
}
