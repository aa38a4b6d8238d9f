/*
 * Reads the CPU description stored in the CPUInfoMessage file and reports the processor name,
 * hardware type, core count and frequency range to a listener. When the file is missing or empty,
 * the listener gets the constructor defaults: null strings and zero numbers.
 */
package com.lorvedex.metricscollector.threads;

import com.lorvedex.metricscollector.interfaces.CPUInfoLoadedListener;
import com.lorvedex.metricscollector.protobuf.CPUInfoPBMessage;

import debug.logging.DebugLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CPUInfoLoaderThread extends Thread {

	private String filePath;

	private String processor;
	private String hwType;
	private int numCores;
	private float minFreq;
	private float maxFreq;

	private CPUInfoLoadedListener cpuInfoLoadedListener;

	public CPUInfoLoaderThread(CPUInfoLoadedListener cpuInfoLoadedListener) {
		this.numCores = 0;
		this.processor = null;
		this.hwType = null;
		this.minFreq = 0;
		this.maxFreq = 0;
		this.cpuInfoLoadedListener = cpuInfoLoadedListener;
	}

	public void setFileName(String filePath) {
		this.filePath = filePath;
	}

	public void run() {
		Thread.currentThread().setName(getClass().getSimpleName());
		if (cpuInfoFileExists(filePath))
			readCPUInfo();
		// The listener takes the maximum frequency before the minimum.
		cpuInfoLoadedListener.cpuInfoLoaded(processor, hwType, numCores,
				maxFreq, minFreq);
	}

	public static final boolean cpuInfoFileExists(String s) {
		s += "/CPUInfoMessage";
		File f = new File(s);
		return f.exists() && (f.length() > 0);
	}

	private void readCPUInfo() {
		String filePath = this.filePath + "/CPUInfoMessage";

		try (FileInputStream fIn = new FileInputStream(filePath)) {
			DataInputStream dataStream = new DataInputStream(fIn);
			// Each message overwrites the fields, so when the file holds several messages the last
			// one wins.
			while (dataStream.available() != 0) {
				CPUInfoPBMessage.CPUInfoMessage cpuInfoMessage = CPUInfoPBMessage.CPUInfoMessage
						.parseDelimitedFrom(dataStream);
				// read numCores value

				numCores = cpuInfoMessage.getNumCores();
				// Processor and hardware type are optional fields; when a message lacks them, they
				// keep their earlier value.
				if (cpuInfoMessage.hasProcessor())
					processor = cpuInfoMessage.getProcessor();
				if (cpuInfoMessage.hasHwType())
					hwType = cpuInfoMessage.getHwType();
				minFreq = cpuInfoMessage.getMinCpuFrequency();
				maxFreq = cpuInfoMessage.getMaxCpuFrequency();
				DebugLog.log(1,"readCPUInfo: processor, hwType, minFreq, maxFreq "+processor+" / "+hwType+" / "+minFreq+" / "+maxFreq);
			}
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
