/*
 * Reads the CPUStatesMessage file, which holds a list of frequencies, the time spent at each and a
 * total time, and computes each frequency's percentage share of that total. The listener receives
 * durations, percentages and frequencies. When the file is missing or empty, all three are null.
 */
package com.lorvedex.metricscollector.threads;

import com.lorvedex.metricscollector.interfaces.CPUStatesLoadedListener;
import com.lorvedex.metricscollector.protobuf.CPUStatesPBMessage;
import com.google.protobuf.InvalidProtocolBufferException;

import debug.logging.DebugLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CPUStatesLoaderThread extends Thread {

	private String filePath;

	private List<Long> sDurations;
	private ArrayList<Float> sCPUFreqPct;
	private List<Integer> sFreqs;

	private CPUStatesLoadedListener cpuStatesLoadedListener;

	public CPUStatesLoaderThread(CPUStatesLoadedListener cpuStatesLoadedListener) {
		this.cpuStatesLoadedListener = cpuStatesLoadedListener;
		
		sDurations = null;
		sCPUFreqPct = null;
		sFreqs = null;
	}

	public void setFileName(String filePath) {
		this.filePath = filePath;
	}

	public void run() {
		Thread.currentThread().setName(getClass().getSimpleName());
		if (cpuStatesFileExists(filePath))
			readCPUStates();
		cpuStatesLoadedListener.cpuStatesLoaded(sDurations,sCPUFreqPct,sFreqs);
	}

	/*
	 * This method verifies if the file exists and if it is not empty
	 */
	public static final boolean cpuStatesFileExists(String s) {
		s += "/CPUStatesMessage";
		File f = new File(s);
		return f.exists() && (f.length() > 0);
	}

	private void readCPUStates() {

		String filePath = this.filePath + "/CPUStatesMessage";
		// Starts from empty lists so the percentage loop still runs if reading fails before the
		// first message, producing an empty percentage list.
		sDurations = new ArrayList<Long>();
		sFreqs = new ArrayList<Integer>();
		long sTotTime=0L;

		try (FileInputStream fIn = new FileInputStream(filePath)) {
			DataInputStream dataStream = new DataInputStream(fIn);
			// Each message replaces the lists and the total, so only the last message in the file
			// counts.
			while (dataStream.available() != 0) {
				CPUStatesPBMessage.CPUStatesMessage cpuStatesMessage = CPUStatesPBMessage.CPUStatesMessage.parseDelimitedFrom(dataStream);
				sDurations = cpuStatesMessage.getDurationsList();
				sFreqs = cpuStatesMessage.getFrequenciesList();
				sTotTime = cpuStatesMessage.getTotalTime();
				DebugLog.log(1,"CPUStatesLoaderThread readCPUStates sDurations, sFreqs, sTotTime: "+sDurations.size()+" / "+sFreqs.size()+" / "+sTotTime);
			}
			dataStream.close();
		} catch (FileNotFoundException e) {
			DebugLog.log(1,"FileNotFoundException: " + e.getStackTrace().toString());
			e.printStackTrace();
		} catch (InvalidProtocolBufferException e) {
			DebugLog.log(1,"InvalidProtocolBufferException: " + e.getStackTrace().toString());
			e.printStackTrace();
		} catch (IOException e) {
			DebugLog.log(1,"IOException: " + e.getStackTrace().toString());
			e.printStackTrace();
		}
		// calcular los porcentajes de cada frecuencia
		sCPUFreqPct = new ArrayList<Float>();
		for (int i=0; i < sDurations.size(); i++)
		{
			float pct =(float)sDurations.get(i) / (float)sTotTime;
			sCPUFreqPct.add(pct * 100f);
		}
		
	}

}
