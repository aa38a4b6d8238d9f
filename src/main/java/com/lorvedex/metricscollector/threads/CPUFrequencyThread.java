package com.lorvedex.metricscollector.threads;

import com.lorvedex.metricscollector.interfaces.IMetricsWrittenListener;
import com.lorvedex.metricscollector.protobuf.CPUFrequencyPBMessage;
import com.lorvedex.metricscollector.utils.GenUtils;
import com.lorvedex.metricscollector.utils.WaitObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This Class will be run as a Thread and
 * it will be periodically reading current CPUFreqeuncy of each core
 * 
 * 
 */
public class CPUFrequencyThread extends Thread {
	private WaitObject mWaitObject;
	private File mBaseDir;
	private IMetricsWrittenListener mMetricsWrittenListener;
	public void setMetricsWrittenListener(IMetricsWrittenListener metricsWrittenListener)
	{
		this.mMetricsWrittenListener = metricsWrittenListener;
	}

	/**
	 * Writes one delimited CPUFrequencyMessage per second to CPUFrequencyMessage in the base
	 * directory until the wait object's running flag clears. The listener is notified even when no
	 * cores are found or the file can't be opened.
	 */
	public void run() {

		File[] cores = GenUtils.getCoresFolder();
		int numCores = 0;
		if (cores != null)
			numCores = cores.length;

		if (numCores > 0) {
			boolean running = true;
			BufferedReader cpuread = null;
			DataOutputStream msgFile = null;
			ArrayList<Float> frequency = new ArrayList<Float>();
			ArrayList<Boolean> state = new ArrayList<Boolean>();
			// The lists are sized to numCores up front, so set(i) below always stays in range.
			while (frequency.size() < numCores) {
				frequency.add(0f);
				state.add(false);
			}

			try {
				msgFile = new DataOutputStream(new FileOutputStream(new File(mBaseDir,"CPUFrequencyMessage")));
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
			}
			float minCpuFreq = 0f;

			try {
				cpuread = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq"));
				// Offline or unreadable cores are reported at cpu0's minimum frequency. If that
				// file can't be read, the value stays 0.
				minCpuFreq = Float.parseFloat(cpuread.readLine());
				cpuread.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			while ((msgFile != null) && (running)) {
				for (int i = 0; i < numCores; i++) {
					String path = cores[i].getAbsolutePath();

					String online = null;
					try {
						cpuread = new BufferedReader(new FileReader(path + "/online"));
						online = cpuread.readLine();
						cpuread.close();
					} catch (IOException e1) {
					}

					// A core whose online file can't be read counts as offline.
					if (online == null || Integer.parseInt(online) <= 0) {
						state.set(i, false);
						frequency.set(i, minCpuFreq);
						continue;
					}

					try {
						cpuread = new BufferedReader(new FileReader(path + "/cpufreq/scaling_cur_freq"));
						String freq = cpuread.readLine();
						state.set(i, true);
						frequency.set(i, Float.parseFloat(freq));
						cpuread.close();
					} catch (IOException e) {
						e.printStackTrace();
						state.set(i, false);
						frequency.set(i, minCpuFreq);
					}
				}

				// This is whole seconds on a monotonic clock, not wall time; for example,
				// 5_300_000_000 ns gives 5.
				long currentTimeStamp = System.nanoTime() / 1000000000L;
				CPUFrequencyPBMessage.CPUFrequencyMessage msg = CPUFrequencyPBMessage.CPUFrequencyMessage.newBuilder()
						.setTimeStamp(currentTimeStamp).addAllCpuFrequency(frequency).addAllCpuOn(state).build();

				try {
					msg.writeDelimitedTo(msgFile);
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					synchronized (mWaitObject) {
						running = mWaitObject.getRunningCond();
						if (running) {
							// Waits up to 1 s. A notify on the wait object ends the wait early, so
							// a stop request is seen without waiting the full second.
							mWaitObject.wait(1000);
							running = mWaitObject.getRunningCond();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (msgFile != null) {
				try {
					msgFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		mMetricsWrittenListener.metricsWritten();

	}

	public void setWaitObject(WaitObject waitObject) {
		this.mWaitObject = waitObject;
	}

	public void setBaseDir(File baseDir) {
		this.mBaseDir = baseDir;
	}
}
