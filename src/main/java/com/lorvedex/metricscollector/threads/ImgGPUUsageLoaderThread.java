/*
 * Loads per-sample vertex, pixel and total GPU loads with their timestamps from the
 * ImgGPUUsageMessage file in a metrics folder and reports them to a listener. The caller sets the
 * folder, a chart base timestamp and its millisecond multiplier before start. run reads the file
 * when it is large enough, then delivers the loads, a single summary load and base-relative
 * timestamps, in that order.
 */
package com.lorvedex.metricscollector.threads;

import com.lorvedex.metricscollector.interfaces.GPUUsageLoadedListener;
import com.lorvedex.metricscollector.protobuf.ImgGPUUsagePBMessage;

import debug.logging.DebugLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ImgGPUUsageLoaderThread extends Thread {

	/**
	 * The fragment, vertex, total and timestamp lists are filled together per message. They stay
	 * null when no file was read, in which case the listener receives nulls.
	 */
	private ArrayList<Float> sFragments = null;
	private ArrayList<Float> sVertex = null;
	private ArrayList<Float> sTotal = null;
	private ArrayList<Long> sGpuUsageTimeStamps = null;
	private ArrayList<Long> sRelativeGpuUsageTimeStamps = null;
	private float sGPUUsageMedian = 0;
	private String filePath;
	/**
	 * Scales minAbsTSCharts to the units of the stored timestamps. If it is never set it stays 0,
	 * which makes the base 0 whenever a base is given.
	 */
	private int millisecMultiplier;
	private long minAbsTSCharts = -1;
	private GPUUsageLoadedListener gpuUsageLoadedListener = null;
	
	public ImgGPUUsageLoaderThread(GPUUsageLoadedListener gpuUsageLoadedListener) {
		this.gpuUsageLoadedListener = gpuUsageLoadedListener;
	}
	
    public void setMillisecMultiplier(int millisecMultiplier)
    {
    	this.millisecMultiplier = millisecMultiplier;
    }
    
	public void setFileName(String filePath) {
		this.filePath = filePath;
	}

    public void setMinAbsTS(long minAbsTSCharts)
    {
    	this.minAbsTSCharts = minAbsTSCharts;
    }

	public void run() {

		Thread.currentThread().setName(this.getClass().getSimpleName());
		if (gpuUsageFileExists(filePath)) {
			readGPUUsage();
		}
		gpuUsageLoadedListener.gpuUsageLoaded(sFragments, sVertex, null, sTotal, sGpuUsageTimeStamps);
		calculateMedianGPUUsage();
		gpuUsageLoadedListener.gpuMedianLoaded(sGPUUsageMedian);
		relativeGpuUsageTimeStamps();
		gpuUsageLoadedListener.gpuRelativeTSLoaded(sRelativeGpuUsageTimeStamps);
	}

    private void relativeGpuUsageTimeStamps()
    {
        if (sGpuUsageTimeStamps != null && sGpuUsageTimeStamps.size() > 0)
        {
        	Long firstTimeStamp;
        	if (minAbsTSCharts >= 0)
        	{
        		// Example: minAbsTSCharts 2 with multiplier 1000 gives a base of 2000, so a
        		// timestamp of 2500 becomes 500.
        		firstTimeStamp = minAbsTSCharts * millisecMultiplier;
        	}else
        	{
        		firstTimeStamp = sGpuUsageTimeStamps.get(0);
        	}
        	
            sRelativeGpuUsageTimeStamps = new ArrayList<>();

            for (Long timeStamp : sGpuUsageTimeStamps)
            {
            	sRelativeGpuUsageTimeStamps.add(timeStamp - firstTimeStamp);
            }
        }
    }
    
    public static final boolean gpuUsageFileExists(String pathToMetricsFolder)
    {
        String GPUUsageFilePath    = pathToMetricsFolder + "/ImgGPUUsageMessage";
        File GPUUsageFile = new File(GPUUsageFilePath);
        // Files of 25 bytes or less are treated as having nothing to read.
        return GPUUsageFile.exists() && GPUUsageFile.length() > 25;
    }

	/**
	 * Returns 0 until run has computed the value.
	 */
	public Float getGpuUsageMedian() {
		return sGPUUsageMedian;
	}

	/**
	 * Produces the larger of the mean vertex load and the mean fragment load. For vertex loads 10
	 * and 30 and fragment loads 50 and 70, the result is 60. With no vertex samples the result is
	 * 0.
	 */
	private void calculateMedianGPUUsage()
    {
		float mVert = 0;
		float mFrag = 0;
        if (sVertex != null && sVertex.size() > 0)
        {
        	float values[] = new float[sVertex.size()];
        	float vertLoad = 0;

            // The loop reads sFragments with the vertex index, so there must be at least as many
            // fragment samples as vertex samples.
            float values3[] = new float[sFragments.size()];
            float fragLoad = 0;

            for (int i = 0; i < sVertex.size(); ++i)
            {
                values[i] = sVertex.get(i);
                vertLoad += sVertex.get(i);

                values3[i] = sFragments.get(i);
                fragLoad += sFragments.get(i);
            }

            Arrays.sort(values);
            mVert = values[values.length/2];
            Arrays.sort(values3);
            mFrag = values3[values3.length/2];
            // The medians are replaced by the mean loads
            mVert = vertLoad/sVertex.size();
            mFrag = fragLoad/sVertex.size();
        }
        sGPUUsageMedian = Math.max(mVert, mFrag);
    }
	
    private void readGPUUsage()
    {
    	String GPUUsageFilePath = filePath + "/ImgGPUUsageMessage";

        sVertex = new ArrayList<Float>();
        sFragments = new ArrayList<Float>();
        sTotal = new ArrayList<Float>();
        sGpuUsageTimeStamps = new ArrayList<Long>();
		try (FileInputStream readStream = new FileInputStream(GPUUsageFilePath);
			DataInputStream dataInputStream = new DataInputStream(readStream)) {
	        while (true)
	        {
	            if (dataInputStream.available() != 0)
	            {
	            	com.lorvedex.metricscollector.protobuf.ImgGPUUsagePBMessage.ImgGPUUsageMessage gpuUsage = com.lorvedex.metricscollector.protobuf.ImgGPUUsagePBMessage.ImgGPUUsageMessage.parseDelimitedFrom(dataInputStream);
	            	// Each message carries arrays, so the samples from all messages are appended
	            	// into flat lists in file order.
	            	sVertex.addAll(gpuUsage.getVertexLoadArrayList());
	            	sFragments.addAll(gpuUsage.getPixelLoadArrayList());
	            	sTotal.addAll(gpuUsage.getTotalLoadArrayList());
	            	sGpuUsageTimeStamps.addAll(gpuUsage.getTimeStampsList());
	            }else
	            {
	                break;
	            }
	        }
			dataInputStream.close();
		} catch (FileNotFoundException e) {
			DebugLog.log(1, "FileNotFoundException: " + e.getStackTrace().toString());
			e.printStackTrace();
		} catch (IOException e) {
			DebugLog.log(1, "IOException: " + e.getStackTrace().toString());
			e.printStackTrace();
		}
		
    }

}
