/*
 * Reads length-delimited protobuf CPU frequency samples from the CPUFrequencyMessage file in a
 * directory and splits them into one frequency series and one on/off series per core, plus a
 * shared timestamp list. run first hands the absolute series to the listener, then turns the
 * timestamps into offsets from a start point and delivers them in a second callback. The
 * directory, core count and optional start timestamp must be set before the thread starts, because
 * run reads those fields. When the file is missing or empty, both callbacks receive null.
 */
package com.lorvedex.metricscollector.threads;

import com.lorvedex.metricscollector.interfaces.CPUFrequencyLoadedListener;
import com.lorvedex.metricscollector.protobuf.CPUFrequencyPBMessage;

import debug.logging.DebugLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CPUFrequencyLoaderThread extends Thread {

	private String filePath;

	private ArrayList<Long> sCpuFrequencyTimeStamps = null; // Time stamps list
	private ArrayList<Long> sRelativeCpuFrequencyTimeStamps = null; 
	private ArrayList<ArrayList<Float>> sCpuFrequency = null;
	private ArrayList<ArrayList<Boolean>> sCpuOn = null;

	/**
	 * A value of -1 means unset, and offsets then count from the first sample.
	 */
	private long minAbsTSCharts = -1;

	/**
	 * Sets how many per-core lists are built and read; each message is expected to carry at least
	 * this many frequency and on/off entries.
	 */
	private int numCores;

	private CPUFrequencyLoadedListener cpuFrequencyLoadedListener;

	public CPUFrequencyLoaderThread(
			CPUFrequencyLoadedListener cpuFrequencyLoadedListener) {
		this.cpuFrequencyLoadedListener = cpuFrequencyLoadedListener;
		this.numCores = 0;
	}

	public void setNumCores(int numCores) {
		this.numCores = numCores;
	}

	public void setFileName(String filePath) {
		this.filePath = filePath;
	}

	public void setMinAbsTS(long minAbsTSCharts) {
		this.minAbsTSCharts = minAbsTSCharts;
	}

	public void run() {
		Thread.currentThread().setName(getClass().getSimpleName());
		if (cpuFrquencyFileExists(filePath))
			readCPUFrequency();
		// The absolute series are delivered before the relative conversion and stay null when no
		// file was read.
		cpuFrequencyLoadedListener.cpuFrequencyLoaded(sCpuOn, sCpuFrequency,
				sCpuFrequencyTimeStamps);
		relativeCpuFrequencyTimeStamps();
		cpuFrequencyLoadedListener
				.cpuFreqRelativeTSLoaded(sRelativeCpuFrequencyTimeStamps);
	}

	/*
	 * En este metodo calculamos los timestamps relativos. Para ello creamos un
	 * timestamp de inicio y todos los timestamp se comparan con este para
	 * obtener la diferencia. Este inicio puede ser el primero disponible o
	 * se puede pasar en minAbsTSCharts.
	 */
	private void relativeCpuFrequencyTimeStamps() {
		if ((sCpuFrequencyTimeStamps == null)
				|| (sCpuFrequencyTimeStamps.size() <= 0))
			return;

		long init_rel_ts;
		// si esta seteado minAbsTSCharts lo usamos como inicio, sino tomamos
		// como inicio el primer timestamp
		if (minAbsTSCharts >= 0) {
			init_rel_ts = minAbsTSCharts;
		} else
			init_rel_ts = sCpuFrequencyTimeStamps.get(0);

		// For example, timestamps 1000 and 1500 with no start set give 0 and 500; with a start of
		// 800 they give 200 and 700. A start later than a sample gives a negative offset.
		sRelativeCpuFrequencyTimeStamps = new ArrayList<Long>();
		for (long timestamp : sCpuFrequencyTimeStamps)
			sRelativeCpuFrequencyTimeStamps.add(timestamp - init_rel_ts);
	}

	/*
	 * this method verifies if the file exists and if it is not empty
	 */
	public static final boolean cpuFrquencyFileExists(String s) {
		s += "/CPUFrequencyMessage";
		File f = new File(s);
		// Appends the fixed file name to the directory path, and requires both that the file
		// exists and that its length is above zero.
		return f.exists() && (f.length() > 0);
	}

	private void readCPUFrequency() {

		String filePath = this.filePath + "/CPUFrequencyMessage";

		sCpuFrequency = new ArrayList<ArrayList<Float>>();
		sCpuOn = new ArrayList<ArrayList<Boolean>>();
		sCpuFrequencyTimeStamps = new ArrayList<Long>();
		// Creates the per-core lists up front so each sample can be appended by core index.
		for (int i = 0; i < numCores; i++) {
			sCpuFrequency.add(new ArrayList<Float>());
			sCpuOn.add(new ArrayList<Boolean>());
		}
		try (FileInputStream fIn = new FileInputStream(filePath)) {
			DataInputStream dataStream = new DataInputStream(fIn);
			while (dataStream.available() != 0) {
				CPUFrequencyPBMessage.CPUFrequencyMessage cpuFrequenceMessage = CPUFrequencyPBMessage.CPUFrequencyMessage
						.parseDelimitedFrom(dataStream);
				List<Float> cpuFreqs = cpuFrequenceMessage.getCpuFrequencyList();
				List<Boolean> cpusOn = cpuFrequenceMessage.getCpuOnList();
				sCpuFrequencyTimeStamps.add(cpuFrequenceMessage.getTimeStamp());
				// Value i of each message goes to core list i, so all per-core lists have the same
				// length as the timestamp list.
				for (int i = 0; i < numCores; i++) {
					sCpuFrequency.get(i).add(cpuFreqs.get(i));
					sCpuOn.get(i).add(cpusOn.get(i));
				}
			}// END while (dataStream.available() != 0){
			dataStream.close();
		} catch (FileNotFoundException e) {
			DebugLog.log(1,"FileNotFoundException: " + e.getStackTrace().toString());
			e.printStackTrace();
		} catch (IOException e) {
			DebugLog.log(1,"IOException: " + e.getStackTrace().toString());
			e.printStackTrace();
		}
	}

}
