/*
 * Loads a recorded FPS log for charting on a worker thread. It flattens every length-delimited
 * SwapTimeStampsMessage in <folder>/SwapTimeStampsMessage into parallel timestamp and FPS lists,
 * derives timestamps relative to a start time, and then computes a median and a percentage
 * histogram. The listener always receives fpsLoaded, with null lists when the file is missing or
 * empty, and then receives fpsMedianAndDeviation unless loadOnlyFpsValues is set.
 */
package com.lorvedex.metricscollector.threads;

import com.lorvedex.metricscollector.interfaces.FPSLoadedListener;
import com.lorvedex.metricscollector.protobuf.SwapTimeStampsPBMessage.SwapTimeStampsMessage;
import com.google.protobuf.InvalidProtocolBufferException;

import debug.logging.DebugLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FPSLoaderThread extends Thread
{ 
	private ArrayList<Integer> sFpsValues = null;
	private ArrayList<Long> sFpsTimeStamps = null;
	private ArrayList<Long> sRelativeFpsTimeStamps = null;
	
	private int sFPSmedian = 0;
	private int sFPSMedDev = 0;

	private FPSLoadedListener fpsLoadedListener;
	private String filePath;
	
	private HashMap<Integer, Double>  sFPSDevMap = null;
	private double[] percAboveBelowMed = null;
	
	private boolean loadOnlyFpsValues = false;
	
	/**
	 * Negative means no shared chart origin, so the first timestamp is used as zero.
	 */
	private long minAbsTSCharts = -1;
	
	public FPSLoaderThread(FPSLoadedListener listener) {
		fpsLoadedListener = listener;
	}
	
	public void setFileName(String name)
	{
		filePath = name;
	}
		
	public void setMinAbsTS(long minAbsTSCharts)
	{
		this.minAbsTSCharts = minAbsTSCharts;
	}
	
	public void setLoadOnlyFpsValues(boolean value)
	{
		loadOnlyFpsValues = value;
	}
		
	@Override
	public void run() {
		Thread.currentThread().setName(this.getClass().getSimpleName());
		// The file is read only when it exists and is non-empty; otherwise the fields keep their
		// initial null or 0 values.
		boolean fpsFile = FPSLoaderThread.fpsFileExists(filePath);
		
		if(fpsFile)
		{
			readFPSData();
			relativeFPSTimeStamps();
		}
		fpsLoadedListener.fpsLoaded(sFpsValues, sFpsTimeStamps, sRelativeFpsTimeStamps);

		if(!loadOnlyFpsValues)
		{
			if(fpsFile)
			{
				calculateMedianFPS();
				calculateDeviationFPS();
			}		
			
			try
			{
				fpsLoadedListener.fpsMedianAndDeviation(sFPSmedian,sFPSMedDev, sFPSDevMap, percAboveBelowMed);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static final boolean fpsFileExists(String logFolderName)
	{
		String fileLoc = logFolderName+"/SwapTimeStampsMessage";
		File jankFile = new File(fileLoc);
		return jankFile.exists() && jankFile.length() > 0;
	}
	
	private void readFPSData()
	{
		String fileName = filePath+"/SwapTimeStampsMessage";
		
		sFpsValues = new ArrayList<Integer>();
		sFpsTimeStamps = new ArrayList<Long>();
		
		try (FileInputStream stream = new FileInputStream(fileName)) {

			DataInputStream dataIn = new DataInputStream(stream);
			
			// Parses records until available() reports 0; a parse or I/O failure keeps whatever
			// records were read before it.
			while(dataIn.available() != 0)
			{
				SwapTimeStampsMessage swap = SwapTimeStampsMessage.parseDelimitedFrom(dataIn);
			
				sFpsTimeStamps.addAll (swap.getTimeStampsList());
				sFpsValues.addAll(swap.getFpsValList());
			}
			
			dataIn.close();
		} catch (FileNotFoundException e) {
			DebugLog.log(1, "FileNotFoundException: "+e.getStackTrace().toString());
			e.printStackTrace();
		}  catch (InvalidProtocolBufferException e) {
			DebugLog.log(1, "InvalidProtocolBufferException: "+e.getStackTrace().toString());
			e.printStackTrace();
		}  catch (IOException e) {
			DebugLog.log(1, "IOException: "+e.getStackTrace().toString());
			e.printStackTrace();
		} 
	}

	/**
	 * For example, with stamps [5000, 6000] and minAbsTS -1, the result is [0, 1000]; with
	 * minAbsTS 4000, it is [1000, 2000].
	 */
	public void relativeFPSTimeStamps(){
		if(sFpsTimeStamps == null || sFpsTimeStamps.size() <=0) return;
	
		Long startTime = minAbsTSCharts >= 0 ? minAbsTSCharts : sFpsTimeStamps.get(0);
		
		sRelativeFpsTimeStamps = new ArrayList<Long>();
		for(long stamp: sFpsTimeStamps){
			sRelativeFpsTimeStamps.add(stamp - startTime);
		}
	}
 
	private void calculateMedianFPS()
	{
		if(sFpsValues != null && sFpsValues.size() > 0)
		{
			int[] array = new int[sFpsValues.size()];
			for (int i = 0; i < sFpsValues.size(); i++) {
				array[i] = sFpsValues.get(i);
			}
			Arrays.sort(array);
			// With an even count this picks the upper middle value; for example, sorted [30, 58,
			// 60, 60] gives index 2, which is 60.
			sFPSmedian = array[array.length / 2];
		}
	}

	private void calculateDeviationFPS()
	{
		sFPSDevMap = countOccurences(sFpsValues);
		
		sFPSMedDev = 0;
	}

	/**
	 * Each occurrence adds 100/n, so the values are percentages of the samples; for example, [60,
	 * 60, 30, 60] maps 60 to 75.0 and 30 to 25.0. Null or empty input returns null.
	 */
	public static HashMap<Integer, Double> countOccurences(List<Integer> array_values) {
		HashMap<Integer, Double> occMap = null;
		
		if(array_values != null && array_values.size() > 0)
		{
			occMap = new HashMap<Integer, Double>();
			double max = 100.0/array_values.size();
			for(int a : array_values) {
				if(occMap.containsKey(a)) {
					double val = occMap.get(a);
					occMap.put(a, val+max);
				} else {
					occMap.put(a, max);
				}
			}
		}

		return occMap;
	}
}
