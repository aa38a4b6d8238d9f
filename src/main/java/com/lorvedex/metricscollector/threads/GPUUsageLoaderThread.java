/*
 * Loads recorded GPU usage samples from a length-delimited protobuf file in a metrics folder and
 * reports them to a listener. The caller sets the folder with setFileName and, optionally, a chart
 * base timestamp with setMinAbsTS before start. run reads the file if a non-empty candidate
 * exists. It then delivers the raw usage and timestamps, their mean, and the timestamps shifted to
 * the chosen base, always in that order. The results live in fields that each helper fills in
 * turn, so each step relies on the one before it.
 */
package com.lorvedex.metricscollector.threads;

import com.lorvedex.metricscollector.interfaces.GPUUsageLoadedListener;
import com.lorvedex.metricscollector.protobuf.GPUUsagePBMessage;

import debug.logging.DebugLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class GPUUsageLoaderThread extends Thread {

	/**
	 * Usage values and the timestamps in the next field are parallel lists: readGPUUsage appends
	 * one of each per message, so index i in both is the same sample. Both stay null when no file
	 * was read.
	 */
	private ArrayList<Float> sGpuUsage = null;
	private ArrayList<Long> sGpuUsageTimeStamps = null;
	private ArrayList<Long> sRelativeGpuUsageTimeStamps = null;
	private float sGPUUsageMedian = 0;
	private String filePath;
	/**
	 * A negative value means no base was set, so relative timestamps start from the first sample
	 * instead.
	 */
	private long minAbsTSCharts = -1;
	private GPUUsageLoadedListener gpuUsageLoadedListener = null;
	
	public GPUUsageLoaderThread(GPUUsageLoadedListener gpuUsageLoadedListener) {
		this.gpuUsageLoadedListener = gpuUsageLoadedListener;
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
		// When no file exists the lists are still null here, so the listener receives nulls, then
		// a mean of 0, then null relative timestamps.
		gpuUsageLoadedListener.gpuUsageLoaded(sGpuUsage, sGpuUsageTimeStamps);
		calculateMedianGPUUsage();
		gpuUsageLoadedListener.gpuMedianLoaded(sGPUUsageMedian);
		relativeGpuUsageTimeStamps();
		gpuUsageLoadedListener.gpuRelativeTSLoaded(sRelativeGpuUsageTimeStamps);
	}
	
    /**
     * Subtracts one base from every timestamp. Example: timestamps 1500 and 1600 with
     * minAbsTSCharts 1000 give 500 and 600; with it unset they give 0 and 100. Leaves the field
     * null when there are no timestamps.
     */
    private void relativeGpuUsageTimeStamps()
    {
        if (sGpuUsageTimeStamps != null && sGpuUsageTimeStamps.size() > 0)
        {
        	Long firstTimeStamp;
        	if (minAbsTSCharts >= 0)
        	{
        		firstTimeStamp = minAbsTSCharts;
        	}else
        	{
        		firstTimeStamp = sGpuUsageTimeStamps.get(0);
        	}
        	
            sRelativeGpuUsageTimeStamps = new ArrayList<Long>();

            for (Long timeStamp : sGpuUsageTimeStamps)
            {
            	sRelativeGpuUsageTimeStamps.add(timeStamp - firstTimeStamp);
            }
        }
    }
    
    public static final boolean gpuUsageFileExists(String pathToMetricsFolder)
    {
        String GPUUsageFilePath    = pathToMetricsFolder + "/GPUUsageMessage";
        File GPUUsageFile = new File(GPUUsageFilePath);
        String GPUUsageFilePathNv    = pathToMetricsFolder + "/NvGPUUsageMessage";
        File GPUUsageFileNv = new File(GPUUsageFilePathNv);
        String GPUUsageFilePathMali    = pathToMetricsFolder + "/MaliGPUUsageMessage";
        File GPUUsageFileMali = new File(GPUUsageFilePathMali);
		return ((GPUUsageFile.exists() && GPUUsageFile.length() > 0) ||
				(GPUUsageFileNv.exists() && GPUUsageFileNv.length() > 0) ||
				(GPUUsageFileMali.exists() && GPUUsageFileMali.length() > 0));
    }

    /**
     * Prefers the Nv file, then the Mali file, each only when non-empty. The generic name is
     * returned without a check: run only gets here after gpuUsageFileExists found some non-empty
     * file, so if neither other file qualifies, the generic one must.
     */
    private String getGpuUsageFileName(String pathToMetricsFolder)
    {
        String GPUUsageFilePathNv    = pathToMetricsFolder + "/NvGPUUsageMessage";
        String GPUUsageFilePathMali    = pathToMetricsFolder + "/MaliGPUUsageMessage";
        String GPUUsageFilePath    = pathToMetricsFolder + "/GPUUsageMessage";
        File GPUUsageFileNv = new File(GPUUsageFilePathNv);
        File GPUUsageFileMali = new File(GPUUsageFilePathMali);
        boolean nvExists = GPUUsageFileNv.exists() && GPUUsageFileNv.length() > 0;
        boolean maliExists = GPUUsageFileMali.exists() && GPUUsageFileMali.length() > 0;

        if(nvExists)
        {
            return GPUUsageFilePathNv;
        }
        else if(maliExists)
        {
            return GPUUsageFilePathMali;
        }
        else
        {
            return GPUUsageFilePath;
        }		
    }

    /**
     * Sums all samples and divides by the count; for example, 10, 20 and 30 give 20. With null or
     * empty input the field keeps 0.
     */
    private void calculateMedianGPUUsage()
    {
        if (sGpuUsage != null && sGpuUsage.size() > 0)
        {
            sGPUUsageMedian = 0;

            float sum = 0;

            for (int i = 0; i < sGpuUsage.size(); ++i)
            {
                sum += sGpuUsage.get(i);
            }
            
            // The stored value is the mean usage
            if (sGpuUsage.size() > 0)
			{
                sGPUUsageMedian = sum / sGpuUsage.size();
			}
        }
    }
    
    private void readGPUUsage()
    {
    	String GPUUsageFilePath = getGpuUsageFileName(filePath);

        sGpuUsage = new ArrayList<Float>();
        sGpuUsageTimeStamps = new ArrayList<Long>();
		FileInputStream readStream = null;
		try {
			readStream = new FileInputStream(GPUUsageFilePath);
			DataInputStream dataInputStream = new DataInputStream(readStream);

	        while (true)
	        {
	            // Reading stops once available reports no bytes left; each pass parses one
	            // varint-length-prefixed message.
	            if (dataInputStream.available() != 0)
	            {
	            	com.lorvedex.metricscollector.protobuf.GPUUsagePBMessage.GPUUsageMessage gpuUsage = com.lorvedex.metricscollector.protobuf.GPUUsagePBMessage.GPUUsageMessage.parseDelimitedFrom(dataInputStream);
	            	sGpuUsage.add(gpuUsage.getUsage());
	            	sGpuUsageTimeStamps.add(gpuUsage.getTimeStamps());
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
		} finally {
			if (readStream != null) {
				try {
					readStream.close();
				} catch (IOException ignored) {
				}
			}
		}
    }
    
}
