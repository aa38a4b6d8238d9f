package com.lorvedex.metricscollector.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Time cpu0 spent at each frequency since setOffsets, from cpufreq's time_in_state (one
 * "frequency time" line per state, time in 10 ms units).
 */
public class CpuStateMonitor {

	private static final String TIME_IN_STATE = "/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state";

	private final List<CpuState> states = new ArrayList<>();
	private final Map<Integer, Long> offsets = new HashMap<>();

	/** Time spent at one frequency (kHz). */
	public static class CpuState {
		public int freq;
		public long duration;

		public CpuState(int freq, long duration) {
			this.freq = freq;
			this.duration = duration;
		}
	}

	public static class CpuStateMonitorException extends Exception {
		public CpuStateMonitorException(String message) {
			super(message);
		}
	}

	/** Takes the current times as the zero of later readings. */
	public void setOffsets() throws CpuStateMonitorException {
		offsets.clear();
		for (CpuState state : readStates()) {
			offsets.put(state.freq, state.duration);
		}
	}

	/** Reads the times again, less the offsets. */
	public void updateStates() throws CpuStateMonitorException {
		List<CpuState> read = readStates();
		states.clear();
		for (CpuState state : read) {
			Long offset = offsets.get(state.freq);
			if (offset != null) {
				state.duration -= offset;
			}
			states.add(state);
		}
	}

	public List<CpuState> getStates() {
		return states;
	}

	public long getTotalStateTime() {
		long total = 0;
		for (CpuState state : states) {
			total += state.duration;
		}
		return total;
	}

	private List<CpuState> readStates() throws CpuStateMonitorException {
		List<CpuState> read = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(TIME_IN_STATE))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] parts = line.trim().split("\\s+");
				if (parts.length == 2) {
					read.add(new CpuState(Integer.parseInt(parts[0]), Long.parseLong(parts[1])));
				}
			}
		} catch (IOException | NumberFormatException e) {
			throw new CpuStateMonitorException("Problem reading " + TIME_IN_STATE + ": " + e);
		}
		return read;
	}
}
