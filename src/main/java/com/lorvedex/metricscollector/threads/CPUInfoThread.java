/*
 * Gathers static CPU facts on the device and publishes them as one CPUInfoMessage. It takes the
 * core count, picks a hardware family from the ABI, finds a processor name in /proc/cpuinfo, and
 * reads the core 0 frequency range from sysfs. The message goes to the socket thread if one is
 * set; otherwise it is written length-delimited to CPUInfoMessage in the base directory, the
 * layout CPUInfoLoaderThread reads back. The setters must be called before start, and the base
 * directory is used only when no socket thread is set.
 */
package com.lorvedex.metricscollector.threads;

import android.os.Build;

import com.lorvedex.metricscollector.protobuf.CPUInfoPBMessage;
import com.lorvedex.metricscollector.utils.GenUtils;

import debug.logging.DebugLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class CPUInfoThread extends Thread {

	private int numCores;

	private String processor;
	private String hwType;

	private float minFreq;
	private float maxFreq;

	private File mBaseDir;

	private SocketThread socketThread;

	public CPUInfoThread() {
		this.numCores = 0;
		this.processor = null;
		// Stays "others" when the ABI contains neither "x86" nor "arm"; processor then stays null
		// and is left out of the message.
		this.hwType = "others";

		this.minFreq = 0;
		this.maxFreq = 0;

	}

	public void setBaseDir(File baseDir) {
		this.mBaseDir = baseDir;
	}

	public void setSocketThread(SocketThread socketThread) {
		this.socketThread = socketThread;
	}

	public void run() {

		Thread.currentThread().setName(getClass().getSimpleName());

		// get number of cores
		numCores = GenUtils.getNumCores();

		// read CPU info
		String cpu_abi = Build.CPU_ABI;
		String line = null;
		String[] parts = null;

		// A substring of the ABI selects the parsing rules, and "x86" is tested before "arm".
		if (cpu_abi.contains("x86")) {
			hwType = "x86";
			try {
				BufferedReader br = new BufferedReader(new FileReader(
						"/proc/cpuinfo"));
				line = null;
				while ((line = br.readLine()) != null) {
					// The limit of 2 keeps any later colons inside the value, and the value keeps
					// the space that follows the colon.
					parts = line.split(":", 2);
					// Takes the first "model name" line whose value mentions Intel and stops
					// reading.
					if (parts[0].contains("model name")
							&& parts[1].contains("Intel")) {
						processor = parts[1];
						break;
					}
				}
				br.close();

			} catch (FileNotFoundException e) {
				DebugLog.log(1,"FileNotFoundException try x86 BufferedReader read: " + e.getStackTrace().toString());
				e.printStackTrace();
			} catch (IOException e) {
				DebugLog.log(1,"FileNotFoundException try x86 BufferedReader read: " + e.getStackTrace().toString());
				e.printStackTrace();
			}
			// Falls back to "x86" when no line matched or the read failed.
			if (processor == null)
				processor = "x86";
		} else if (cpu_abi.contains("arm")) {
			hwType = "arm";
			try {
				BufferedReader br = new BufferedReader(new FileReader(
						"/proc/cpuinfo"));
				line = null;
				while ((line = br.readLine()) != null) {
					parts = line.split(":", 2);

					// On ARM, either the "Processor" or the "model name" label is accepted, as
					// long as the value mentions ARM.
					if ((parts[0].contains("Processor") || parts[0]
							.contains("model name"))
							&& parts[1].contains("ARM")) {
						processor = parts[1];
						break;
					}
				}
				br.close();
			} catch (FileNotFoundException e) {
				DebugLog.log(1,"FileNotFoundException try arm BufferedReader read: " + e.getStackTrace().toString());
				e.printStackTrace();
			} catch (IOException e) {
				DebugLog.log(1,"IOException try arm BufferedReader read: " + e.getStackTrace().toString());
				e.printStackTrace();
			}
			// Falls back to the full ABI string when no line matched.
			if (processor == null)
				processor = cpu_abi;
		}

		// read min and max frequency for core 0
		if (numCores > 0) {
			try {
				BufferedReader maxFreqBR = new BufferedReader(new FileReader(
						"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
				this.maxFreq = Float.parseFloat(maxFreqBR.readLine());
				maxFreqBR.close();

				BufferedReader minFreqBR = new BufferedReader(new FileReader(
						"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq"));
				this.minFreq = Float.parseFloat(minFreqBR.readLine());
				minFreqBR.close();

			} catch (FileNotFoundException e) {
				DebugLog.log(1,"FileNotFoundException try numcore>0 BufferedReader read: " + e.getStackTrace().toString());
				e.printStackTrace();
			} catch (IOException e) {
				DebugLog.log(1,"IOException try numcore>0 BufferedReader read: " + e.getStackTrace().toString());
				e.printStackTrace();
			}
		}
		try {
			// Construir el protobuffer message
			CPUInfoPBMessage.CPUInfoMessage.Builder cpuInfoMessageBuilder = CPUInfoPBMessage.CPUInfoMessage
					.newBuilder()
					.setNumCores(numCores)
					.setMaxCpuFrequency(maxFreq)
					.setMinCpuFrequency(minFreq);
			// hwType is always set by this point, but processor can still be null.
			if (hwType != null)
				cpuInfoMessageBuilder.setHwType(hwType);

			if (processor != null)
				cpuInfoMessageBuilder.setProcessor(processor);

			CPUInfoPBMessage.CPUInfoMessage cpuInfoMessage = cpuInfoMessageBuilder.build();

			// write using socket
			if (socketThread!=null)
			{
				// When a socket thread is set, the message goes only there and no file is written.
				socketThread.sendMessage(8,
						cpuInfoMessage);
			}
			else {
			// write into file

				File cpuInfoMessageFile = new File(mBaseDir, "CPUInfoMessage");
			// FileOutputStream replaces any existing file, so the file holds exactly this one
			// message.
			DataOutputStream cpuInfoMessageStream = new DataOutputStream(
					new FileOutputStream(cpuInfoMessageFile));
			cpuInfoMessage.writeDelimitedTo(cpuInfoMessageStream);
			cpuInfoMessageStream.close();

			}
			DebugLog.log(1,"try write into cpuInfoMessageBuilder: numCores, maxFreq, minFreq, hwType, processor"+numCores+" / "+maxFreq+" / "+minFreq+" / "+hwType+" / "+processor);
		} catch (FileNotFoundException e) {
			DebugLog.log(1,"FileNotFoundException try write into cpuInfoMessageBuilder: " + e.getStackTrace().toString());
			e.printStackTrace();
		} catch (IOException e) {
			DebugLog.log(1,"IOException  try write into cpuInfoMessageBuilder: " + e.getStackTrace().toString());
			e.printStackTrace();
		}
	}

}
