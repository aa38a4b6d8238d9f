/*
 * Holds the CPU usage results of one recording: float usage series with absolute and relative
 * timestamp lists, nested per-core and per-thread lists, and a few scalar summaries. Every list
 * starts null and every number starts at zero until its setter runs. Setters store the caller's
 * list reference and getters return it, so a caller's later changes to a list show up here.
 * Nothing checks that list lengths agree, so whoever fills the object must keep them aligned.
 */
package com.lorvedex.metricscollector.dataclasses;

import java.util.ArrayList;
import java.util.List;

public class CpuUsageData {

	private ArrayList<Float> cpuUsage = null;
	private ArrayList<Float> cpuUsageMetrics = null;
	private ArrayList<Float> cpuUsageDaemon = null;
	private ArrayList<Long> cpuUsageTimeStamps = null;
	/**
	 * Stays 0 until set, so a zero median cannot be told apart from one that was never set.
	 */
	private float cpuUsageMedian = 0;
	private ArrayList<Float> totalCpuUsage = null;
	private ArrayList<ArrayList<Float>> coresUsage = null;
	/**
	 * 0 until set; nothing here derives it from coresUsage.
	 */
	private int numCores = 0;
	private ArrayList<Long> relativeCpuUsageTimeStamps = null;
	private ArrayList<ArrayList<String>> threadsName = null;
	/**
	 * Inner lists are typed List<Float>, so any List implementation can be stored, unlike the
	 * ArrayList inner lists in coresUsage and threadsName.
	 */
	private ArrayList<List<Float>> threadsUsage = null;
	/**
	 * False unless setSelfMetrics is called.
	 */
	private boolean selfMetrics = false;

	public ArrayList<List<Float>> getThreadsUsage() {

		return threadsUsage;
	}

	/**
	 * Stores the given reference, not a copy.
	 */
	public void setThreadsUsage(ArrayList<List<Float>> threadsUsage) {

		this.threadsUsage = threadsUsage;
	}

	public ArrayList<ArrayList<String>> getThreadsName() {

		return threadsName;
	}

	public void setThreadsName(ArrayList<ArrayList<String>> threadsName) {

		this.threadsName = threadsName;
	}

	public ArrayList<Long> getRelativeCpuUsageTimeStamps() {

		return relativeCpuUsageTimeStamps;
	}

	public void setRelativeCpuUsageTimeStamps(
			ArrayList<Long> relativeCpuUsageTimeStamps) {

		this.relativeCpuUsageTimeStamps = relativeCpuUsageTimeStamps;
	}

	public ArrayList<Float> getCpuUsage() {

		return cpuUsage;
	}

	public void setCpuUsage(ArrayList<Float> cpuUsage) {

		this.cpuUsage = cpuUsage;
	}

	public ArrayList<Float> getCpuUsageMetrics() {

		return cpuUsageMetrics;
	}

	public void setCpuUsageMetrics(ArrayList<Float> cpuUsageMetrics) {

		this.cpuUsageMetrics = cpuUsageMetrics;
	}

	public ArrayList<Float> getCpuUsageDaemon() {

		return cpuUsageDaemon;
	}

	public void setCpuUsageDaemon(ArrayList<Float> cpuUsageDaemon) {

		this.cpuUsageDaemon = cpuUsageDaemon;
	}

	public ArrayList<Long> getCpuUsageTimeStamps() {

		return cpuUsageTimeStamps;
	}

	public void setCpuUsageTimeStamps(ArrayList<Long> cpuUsageTimeStamps) {

		this.cpuUsageTimeStamps = cpuUsageTimeStamps;
	}

	public float getCpuUsageMedian() {

		return cpuUsageMedian;
	}

	public void setCpuUsageMedian(float cpuUsageMedian) {

		this.cpuUsageMedian = cpuUsageMedian;
	}

	public ArrayList<Float> getTotalCpuUsage() {

		return totalCpuUsage;
	}

	public void setTotalCpuUsage(ArrayList<Float> totalCpuUsage) {

		this.totalCpuUsage = totalCpuUsage;
	}

	public ArrayList<ArrayList<Float>> getCoresUsage() {

		return coresUsage;
	}

	public void setCoresUsage(ArrayList<ArrayList<Float>> coresUsage) {

		this.coresUsage = coresUsage;
	}

	public int getNumCores() {

		return numCores;
	}

	public void setNumCores(int numCores) {

		this.numCores = numCores;
	}

	public boolean isSelfMetrics() {
	
		return selfMetrics;
	}
	
	public void setSelfMetrics(boolean selfMetrics) {
	
		this.selfMetrics = selfMetrics;
	}
}
