/*
 * Stand-in for the native (SWIG) thread_info type behind com.lorvedex.metricscollector.jni.ThreadInfo:
 * one thread of a sampled process with its CPU time since the previous thread read. The value
 * CpuStats.get_threads returns is the head of the list; CpuStats.threads_getitem indexes it.
 */
package com.lorvedex.metricscollector.jni;

public class ThreadInfo {

	private final String name;
	private final long delta;
	final ThreadInfo[] items;

	ThreadInfo(String name, long delta, ThreadInfo[] items) {
		this.name = name;
		this.delta = delta;
		this.items = items;
	}

	public String getName() {
		return name;
	}

	/** CPU time (jiffies) the thread used since the previous read. */
	public long getDelta() {
		return delta;
	}
}
