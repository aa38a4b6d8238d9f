/*
 * Loads CPU usage data from two protobuf files into one CpuUsageData object and notifies the
 * listener after each stage. From CPUUsageMessage it reads overall usage, usage by the metrics and
 * daemon processes, per-thread usage with names, and timestamps; from CPUCoresUsageMessage it
 * reads per-core usage. run follows a fixed order: read usage, average it, read cores, then
 * compute relative timestamps. Only the first callback passes the object; the later callbacks pass
 * nothing, and the listener reads the same object as it fills. Core count, directory and optional
 * start timestamp must be set before start.
 */
package com.lorvedex.metricscollector.threads;

import com.lorvedex.metricscollector.dataclasses.CpuUsageData;
import com.lorvedex.metricscollector.interfaces.CPUUsageLoadedListener;
import com.lorvedex.metricscollector.protobuf.CPUCoresUsagePBMessage;
import com.lorvedex.metricscollector.protobuf.CPUUsagePBMessage;

import debug.logging.DebugLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CPUUsageLoaderThread extends Thread {

	private String filePath;

	private CpuUsageData cpuData;

	/**
	 * A value of -1 means unset, and offsets then count from the first sample.
	 */
	private long minAbsTSCharts = -1;

	/**
	 * Holds the thread names of the message being parsed; it is replaced for each message and
	 * filled by readThreadsName.
	 */
	private ArrayList<String> tempThreadsName;

	private CPUUsageLoadedListener cpuUsageLoadedListener;

	public CPUUsageLoaderThread(CPUUsageLoadedListener cpuUsageLoadedListener) {
		this.cpuData = new CpuUsageData();
		this.cpuUsageLoadedListener = cpuUsageLoadedListener;
	}

	public void setNumCores(int numCores) {
		cpuData.setNumCores(numCores);
	}

	public void setFileName(String filePath) {
		this.filePath = filePath;
	}

	public void setMinAbsTS(long minAbsTSCharts) {
		this.minAbsTSCharts = minAbsTSCharts;
	}

	public void run() {
		Thread.currentThread().setName(getClass().getSimpleName());
		if (cpuUsageFileExists(filePath))
			readCPUUsage();
		cpuUsageLoadedListener.cpuUsageLoaded(cpuData);
		// Must follow the usage read because it averages that list; with no samples the stored
		// average is left unchanged.
		calculateMedianCPUUsage();
		cpuUsageLoadedListener.cpuMedianLoaded();
		// The per-core file is checked on its own, so it loads even when the usage file is absent.
		if (cpuCoresUsageFileExists(filePath))
			readCPUCoresUsage();
		cpuUsageLoadedListener.cpuCoresUsageLoaded();
		relativeCpuUsageTimeStamps();
		cpuUsageLoadedListener.cpuRelativeTSLoaded();
	}

	/*
	 * En este metodo calculamos los timestamps relativos. Para ello creamos un
	 * timestamp de inicio y todos los timestamp se comparan con este para
	 * obtener la diferencia. Este inicio puede ser el primero disponible o
	 * se puede pasar en minAbsTSCharts.
	 */
	private void relativeCpuUsageTimeStamps() {
		if ((cpuData.getCpuUsageTimeStamps() == null)
				|| (cpuData.getCpuUsageTimeStamps().size() <= 0))
			return;

		long init_rel_ts;
		// si esta seteado minAbsTSCharts lo usamos como inicio, sino tomamos
		// como inicio el primer timestamp
		if (minAbsTSCharts >= 0) {
			init_rel_ts = minAbsTSCharts;
		} else
			init_rel_ts = cpuData.getCpuUsageTimeStamps().get(0);

		ArrayList<Long> cpuUsageRelTS = new ArrayList<Long>();
		for (long timestamp : cpuData.getCpuUsageTimeStamps())
			cpuUsageRelTS.add(timestamp - init_rel_ts);
		// Example: timestamps 2000 and 2250 with no start set give 0 and 250.
		cpuData.setRelativeCpuUsageTimeStamps(cpuUsageRelTS);
	}

	/*
	 * this static method verifies if the file exists and if it is not empty
	 */
	public static final boolean cpuUsageFileExists(String s) {
		s += "/CPUUsageMessage";
		File f = new File(s);
		return f.exists() && (f.length() > 0);
	}

	/*
	 * this static method verifies if the file exists and if it is not empty
	 */
	public static final boolean cpuCoresUsageFileExists(String s) {
		s += "/CPUCoresUsageMessage";
		File f = new File(s);
		return f.exists() && (f.length() > 0);
	}

	/*
	 * This method calculates the integer average cpu usage over all samples
	 */
	private void calculateMedianCPUUsage() {
		if ((cpuData.getCpuUsage() != null)
				&& (cpuData.getCpuUsage().size() > 0)) {
			// Each float sample is added to an int, so the running sum is truncated after every
			// addition, and the result is divided as integers. For example, 10.7 and 20.6 give
			// sums 10 then 30, and an average of 15.
			int sum = 0;
			for (int i = 0; i < cpuData.getCpuUsage().size(); i++)
				sum += cpuData.getCpuUsage().get(i);
			cpuData.setCpuUsageMedian(sum/cpuData.getCpuUsage().size());
		}
	}

	private void readCPUUsage() {
		String filePath = this.filePath + "/CPUUsageMessage";
		ArrayList<Float> cpuUsage = new ArrayList<Float>();
		ArrayList<Float> cpuUsageMetrics = new ArrayList<Float>();
		ArrayList<Float> cpuUsageDaemon = new ArrayList<Float>();
		ArrayList<Long> cpuUsageTS = new ArrayList<Long>();
		ArrayList<ArrayList<String>> threadsName = new ArrayList<ArrayList<String>>();
		ArrayList<List<Float>> threadsUsage = new ArrayList<List<Float>>();
		boolean selfMetrics = false;
		try (FileInputStream fIn = new FileInputStream(filePath)) {
			DataInputStream dataStream = new DataInputStream(fIn);
			while (dataStream.available() != 0) {
				tempThreadsName = new ArrayList<String>();
				CPUUsagePBMessage.CPUUsageMessage cpuUsageMessage = CPUUsagePBMessage.CPUUsageMessage
						.parseDelimitedFrom(dataStream);
				
				// Once any message carries a daemon or metrics usage field, selfMetrics stays true
				// for the rest of the file.
				if (selfMetrics || cpuUsageMessage.hasUsageDaemon() || cpuUsageMessage.hasUsageMetrics())
					selfMetrics = true;
				else
					selfMetrics = false;
				
				cpuUsage.add(cpuUsageMessage.getUsage());
				// Absent fields read as zero, so these lists stay index-aligned with cpuUsage and
				// the timestamps.
				cpuUsageMetrics.add(cpuUsageMessage.getUsageMetrics());
				cpuUsageDaemon.add(cpuUsageMessage.getUsageDaemon());
				cpuUsageTS.add(cpuUsageMessage.getTimeStamp());

				List<Float> daemonUsage = cpuUsageMessage.getThreadsUsageList();
				// Thread usage and names are added only for messages that have thread entries, so
				// these two lists can be shorter than the timestamp list and are not aligned with
				// it.
				if ((daemonUsage != null) && (daemonUsage.size() > 0)) {
					threadsUsage.add(daemonUsage);
					
					// Adds one name per usage entry; indexes above 7 add no name, so a name list
					// can be shorter than its usage list.
					for (int i = 0; i < cpuUsageMessage.getThreadsUsageCount(); i++) {
						readThreadsName(cpuUsageMessage, i);
					}
					threadsName.add(tempThreadsName);
				}
			}
			dataStream.close();
		} catch (FileNotFoundException e) {
			DebugLog.log(1,"readCPUUsage FileNotFoundException: " + e.getStackTrace().toString());
			e.printStackTrace();
		} catch (IOException e) {
			DebugLog.log(1,"readCPUUsage FileNotFoundException: " + e.getStackTrace().toString());
			e.printStackTrace();
		}
		// Stores whatever was parsed, even after a read failure partway through the file.
		cpuData.setCpuUsage(cpuUsage);
		cpuData.setCpuUsageTimeStamps(cpuUsageTS);
		cpuData.setThreadsName(threadsName);
		cpuData.setThreadsUsage(threadsUsage);
		cpuData.setCpuUsageDaemon(cpuUsageDaemon);
		cpuData.setCpuUsageMetrics(cpuUsageMetrics);
		cpuData.setSelfMetrics(selfMetrics);
	}

        /**
         * Maps a thread index to its fixed name field; only indexes 0 to 7 are handled.
         */
        private void readThreadsName(CPUUsagePBMessage.CPUUsageMessage cpuUsageMessage, int i){
            switch (i) {
            case 0:
                tempThreadsName.add(cpuUsageMessage.getThreadName0());
                break;
            case 1:
                tempThreadsName.add(cpuUsageMessage.getThreadName1());
                break;
            case 2:
                tempThreadsName.add(cpuUsageMessage.getThreadName2());
                break;
            case 3:
                tempThreadsName.add(cpuUsageMessage.getThreadName3());
                break;
            case 4:
                tempThreadsName.add(cpuUsageMessage.getThreadName4());
                break;
            case 5:
                tempThreadsName.add(cpuUsageMessage.getThreadName5());
                break;
            case 6:
                tempThreadsName.add(cpuUsageMessage.getThreadName6());
                break;
            case 7:
                tempThreadsName.add(cpuUsageMessage.getThreadName7());
                break;
            }
        }
        
	private void readCPUCoresUsage() {
		String filePath = this.filePath + "/CPUCoresUsageMessage";
		ArrayList<Float> totalUsage = new ArrayList<Float>();
		ArrayList<ArrayList<Float>> coresUsage = new ArrayList<ArrayList<Float>>();
		// Builds one list per core, using the core count set before start.
		for (int i = 0; i < cpuData.getNumCores(); i++) {
			coresUsage.add(new ArrayList<Float>());
		}
		try (FileInputStream fIn = new FileInputStream(filePath)) {
			DataInputStream dataStream = new DataInputStream(fIn);
			while (dataStream.available() != 0) {
				CPUCoresUsagePBMessage.CPUCoresUsageMessage coresUsageMessage = CPUCoresUsagePBMessage.CPUCoresUsageMessage
						.parseDelimitedFrom(dataStream);
				List<Float> tempUsage = coresUsageMessage
						.getCoresUsageList();
				// Cores past the entries in a message record 0; with 4 cores and 2 entries, cores
				// 2 and 3 get 0. Entries past the core count are dropped.
				int numOn = tempUsage.size();

				for (int i = 0; i < cpuData.getNumCores(); i++) {
					if (i < numOn)
						coresUsage.get(i).add(tempUsage.get(i));
					else
						coresUsage.get(i).add(.0f);
				}
				totalUsage.add(coresUsageMessage.getCpuUsage());
			}
			dataStream.close();
		} catch (FileNotFoundException e) {
			DebugLog.log(1,"readCPUCoresUsage FileNotFoundException: " + e.getStackTrace().toString());
			e.printStackTrace();
		} catch (IOException e) {
			DebugLog.log(1,"readCPUCoresUsage IOException: " + e.getStackTrace().toString());
			e.printStackTrace();
		}
		cpuData.setCoresUsage(coresUsage);
		cpuData.setTotalCpuUsage(totalUsage);
	}
}
