/*
 * Turns a session directory of length-delimited protobuf stat files into one SummaryMessage,
 * written back into the same directory. The constructor checks the directory and reads the stat
 * files into typed entry lists. It runs the battery stats step and then takes the session start
 * and duration from the earliest and latest timestamps across those lists. writeSummary converts
 * the entries into a Report, shifting each timestamp to an offset from the session start. It then
 * copies medians, battery levels, average power and device details from the Report into the
 * summary builder. DiscoveryMessage is required; any other file may be absent, which leaves its
 * list null.
 */
package com.lorvedex.config;

import com.lorvedex.config.messages.BatStatsMessage;
import com.lorvedex.config.messages.BatteryConsumptionMessage;
import com.lorvedex.config.messages.CpuCoresUsageMessage;
import com.lorvedex.config.messages.CpuFrequencyMessage;
import com.lorvedex.config.messages.CpuUsageMessage;
import com.lorvedex.config.messages.DiscoveryMessage;
import com.lorvedex.config.messages.GpuUsageMessage;
import com.lorvedex.config.messages.ImgGpuUsageMessage;
import com.lorvedex.config.messages.InstPowerMessage;
import com.lorvedex.config.messages.IosEnergyMessage;
import com.lorvedex.config.messages.MemUsageMessage;
import com.lorvedex.config.messages.NetworkStatsMessage;
import com.lorvedex.config.messages.ProcessCpuUsageMessage;
import com.lorvedex.config.messages.ProcessMemUsageMessage;
import com.lorvedex.config.messages.SummaryMessage.Summary;
import com.lorvedex.config.messages.SwapTimeStampsMessage;
import com.lorvedex.report.labels.StatLabels;
import com.lorvedex.batterystats.BatteryStatsThread;
import com.lorvedex.errors.AppLogger;
import com.lorvedex.errors.Pair2;
import com.lorvedex.errors.AppConstants.PlatformType;
import com.lorvedex.errors.Statistics;
import com.lorvedex.metrics.Counters;
import com.lorvedex.metrics.DoublePair;
import com.lorvedex.metrics.MetricSeries;
import com.lorvedex.metrics.Report;
import com.lorvedex.metrics.ResourceKinds.ResourceKind;
import com.lorvedex.platform.PlatformTypes.Platform;
import com.google.protobuf.AbstractMessageLite;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Reads the stats files stored during a session, collects them into a metric report
// and writes the summary message of the session.
public class SessionReport {

	/**
	 * Earliest and latest timestamp found by computeTimeRange across the loaded lists, and their
	 * difference clamped at 0; all three stay 0 when no list has data. startTime is subtracted
	 * from raw timestamps to turn them into sample offsets.
	 */
	private long startTime;
	private long endTime;
	private long duration;

	/**
	 * Each list stays null when its file is missing or empty, and is reset to null when reading it
	 * throws, so callers test it with isEmpty rather than against null.
	 */
	private List<SwapTimeStampsMessage.Entry> swapTimeStamps;
	private List<CpuUsageMessage.Entry> cpuUsage;
	/**
	 * Filled only when cpuUsage ended up empty, so at most one of the two CPU lists holds entries.
	 */
	private List<ProcessCpuUsageMessage.Entry> processCpuUsage;
	private List<ImgGpuUsageMessage.Entry> imgGpuUsage;
	private List<MemUsageMessage.Entry> memUsage;
	/**
	 * Filled only when memUsage ended up empty, the same rule as for the CPU pair.
	 */
	private List<ProcessMemUsageMessage.Entry> processMemUsage;
	private List<BatteryConsumptionMessage.Entry> batteryConsumption;
	/**
	 * Single entry read from DiscoveryMessage; device details, the start offset and the Apple test
	 * for the energy paths all come from it, and each use checks it for null.
	 */
	private DiscoveryMessage.Entry discovery;
	private List<CpuFrequencyMessage.Entry> cpuFrequency;
	private List<CpuCoresUsageMessage.Entry> cpuCoresUsage;
	private List<GpuUsageMessage.Entry> gpuUsage;
	private List<InstPowerMessage.Entry> instPower;

	private List<NetworkStatsMessage.Entry> networkStats;
	private List<IosEnergyMessage.Entry> iosEnergy;
	/**
	 * One message parsed from BatStatsMessage after the battery stats step has run; its capacity,
	 * when not -1, is applied to the power stats.
	 */
	private BatStatsMessage.BatteryStatsBuilder batStats;

	private Summary.AppState appState;
	/**
	 * Passed as the battery capacity for the iOS energy stats; it starts at 0 and no method here
	 * changes it.
	 */
	private int defaultCount = 0;

	private final String sessionPath;

	private PlatformType platform;

	/**
	 * Target of populateMetrics; writeSummary reads the finished stats back from it. Its ready
	 * flag keeps samples from being added twice.
	 */
	private Report metrics;

	/**
	 * Collects summary fields across writeSummary and its fill and set helpers; build is called
	 * once, at the end of writeSummary.
	 */
	private Summary.Builder summaryBuilder;


	/**
	 * Taken from the discovery entry in the constructor and stored as the report's last time;
	 * stays 0 without discovery.
	 */
	private long startOffset;


	/**
	 * Reads everything eagerly: a missing directory or a missing or empty DiscoveryMessage throws
	 * SessionException here, while problems with other files are only logged.
	 */
	public SessionReport (String sessionPath, PlatformType platform) throws SessionException {

		this.sessionPath = sessionPath;
		this.platform = platform;

		metrics = new Report();
		summaryBuilder = Summary.newBuilder();

		// This comes before readMessages, so its logging calls already run with the logger
		// disabled on ANDROID_APP.
		if (this.platform == PlatformType.ANDROID_APP) {
			AppLogger.setDisabled(true);
		}

		File folder = new File(sessionPath);
		if (! folder.exists() || ! folder.isDirectory()) { throw new SessionException("Session path doesn't exist"); }

		// computeTimeRange needs the lists that readMessages fills, so this order matters.
		readMessages();
		computeTimeRange();

		// discovery can still be null here after an IOException while parsing it; a missing or
		// empty file has already thrown.
		if (discovery != null) {
			startOffset = discovery.getStartOffset();
		}
	}

	// builds the summary from the collected metrics and writes it to the session dir
	public void writeSummary () throws IOException {

		// FileOutputStream in writeMessage replaces any existing summary file, so each call
		// overwrites the previous one.
		File outputFile = new File(sessionPath, "SummaryMessage");

		// Must run before the builder reads the report below; on a repeated call it returns at
		// once because the report is already marked ready.
		populateMetrics();

		// Duration is the report's end time, which populateMetrics set to the session duration,
		// divided by 1000 with integer division: a duration of 4200 gives 4. The sample interval
		// is a fixed 10000.
		summaryBuilder
		.setId(0)
		.setStopped(false)
		.setDuration(metrics.getEndTime()/1000L)
		.setStartTime(metrics.getStartTime())
		.setSampleInterval(10000L);

		if (discovery != null) {
			summaryBuilder
			.setCpuCoreCount(discovery.getCpuCoreCount())
			.setCpuMaxFrequency(discovery.getCpuMaxFrequency())
			.setTotalMemory(discovery.getTotalMemory())
			.setBatteryCapacity(discovery.getBatteryCapacity())
			.setScreenWidth(discovery.getScreenWidth())
			.setScreenHeight(discovery.getScreenHeight());
		}

		// first and last battery readings
		if ( (metrics.getCounters() != null) && (metrics.getCounters().size() > 1) ) {
			// Counters come from addBatteryData in file order, so index 0 is the earliest kept
			// reading and the last index the latest; with fewer than two readings neither battery
			// field is set.
			Counters startCounter = metrics.getCounters().get(0);
			Counters endCounter = metrics.getCounters().get(metrics.getCounters().size()-1);
			summaryBuilder.setStartBattery(startCounter.getCount());
			summaryBuilder.setEndBattery(endCounter.getCount());
		}

		// Without a session id on the report the field stays unset, whereas a missing label is
		// written as a placeholder.
		if (metrics.getSessionId () != null) {
			summaryBuilder.setSessionId(metrics.getSessionId());
		}

		if (metrics.getLabel () != null) {
			summaryBuilder.setLabel(metrics.getLabel());
		}
		else {
			summaryBuilder.setLabel("Not available");
		}

		// Any platform other than DESKTOP_APP and GBA, a null one included, is reported as
		// android_app.
		if (platform == PlatformType.DESKTOP_APP) {
			summaryBuilder.setAppType(Summary.AppType.desktop_app);
		}
		else if (platform == PlatformType.GBA) {
			summaryBuilder.setAppType(Summary.AppType.gba);
		}
		else {
			summaryBuilder.setAppType(Summary.AppType.android_app);
		}

		// Non-Apple devices report the composite average power built from voltage and current in
		// addInstPowerData; Apple devices report the average energy impact that addIosEnergyData
		// stored in the fps stats. The manufacturer test is exact and case-sensitive, and without
		// discovery the value stays 0.
		float avgPowerConsumptionTelecom = 0;
		if (discovery != null) {
			if (!discovery.getManufacturer().contentEquals("Apple")) {
				avgPowerConsumptionTelecom = metrics.getCompositeStats().getAveragePower();
			} else {
				avgPowerConsumptionTelecom = metrics.getFpsStats().getAverageImpact();
			}
		}
		// A zero or NaN average leaves the field unset instead of writing it.
		if ((avgPowerConsumptionTelecom != 0) && (!Float.isNaN(avgPowerConsumptionTelecom))) {
			summaryBuilder.setAveragePower(avgPowerConsumptionTelecom);
		}

		// Each helper reads a series that populateMetrics filled from the matching lists, so it
		// runs only when that data exists; the CPU and memory helpers accept either the
		// system-wide or the per-process list.
		if (!isEmpty(swapTimeStamps))
			fillFrameRateStats();
		if (!isEmpty(cpuUsage) || !isEmpty(processCpuUsage))
			setCpuStats();
		if (!isEmpty(imgGpuUsage))
			setGpuStats();
		if (!isEmpty(memUsage) || !isEmpty(processMemUsage))
			setMemoryStats();

		// the timestamp is moved back by the duration when one is known
		if (summaryBuilder.hasDuration()) {
			// Example: with a duration of 4 the timestamp is the current time minus 4000.
			summaryBuilder.setTimestamp(System.currentTimeMillis() - (summaryBuilder.getDuration()*1000));
		} else {
			summaryBuilder.setTimestamp(System.currentTimeMillis());
		}

		// Written only when something assigned appState.
		if (appState != null)
			summaryBuilder.setAppState(appState);

		// Written length-delimited, the same framing the input files are parsed with.
		writeMessage(summaryBuilder.build(), outputFile);
	}


	// first, just read all files, one-by-one
	private void readMessages() throws SessionException {

		AppLogger.info("Reading metrics from session: " + sessionPath);
		// This local only times the read and shadows the startTime field, which computeTimeRange
		// sets afterwards.
		long startTime = System.currentTimeMillis();

		try {
			// Each reader below follows one pattern: a missing or empty file is skipped and leaves
			// the field null; otherwise entries are parsed until the stream reports nothing
			// available; an IOException prints the trace, logs it and resets the field to null,
			// dropping entries already parsed.
			File file = new File(sessionPath, "SwapTimeStampsMessage");
			if (file.exists() && file.length() > 0) {
				try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
					this.swapTimeStamps = new ArrayList<SwapTimeStampsMessage.Entry>();
					while (input.available() != 0)
						this.swapTimeStamps.add(SwapTimeStampsMessage.Entry.parseDelimitedFrom(input));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			AppLogger.severe("There was a problem reading SwapTimeStampsMessage");
			this.swapTimeStamps = null;
		}

		try {
			File file = new File(sessionPath, "CPUUsageMessage");
			if (file.exists() && file.length() > 0) {
				try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
					this.cpuUsage = new ArrayList<CpuUsageMessage.Entry>();
					while (input.available() != 0)
						this.cpuUsage.add(CpuUsageMessage.Entry.parseDelimitedFrom(input));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			AppLogger.severe("There was a problem reading CPUUUsageMessage");
			this.cpuUsage = null;
		}

		try {
			// The per-process CPU file is read only when no system-wide CPU entries were kept,
			// including when reading them failed.
			if (isEmpty(this.cpuUsage)) {
				File file = new File(sessionPath, "ProcessCPUUsageMessage");
				if (file.exists() && file.length() > 0) {
					try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
						this.processCpuUsage = new ArrayList<ProcessCpuUsageMessage.Entry>();
						while (input.available() != 0)
							this.processCpuUsage.add(ProcessCpuUsageMessage.Entry.parseDelimitedFrom(input));
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			AppLogger.severe("There was a problem reading ProcessCPUUsageMessage");
			this.processCpuUsage = null;
		}

		try {
			File file = new File(sessionPath, "ImgGPUUsageMessage");
			if (file.exists() && file.length() > 0) {
				try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
					this.imgGpuUsage = new ArrayList<ImgGpuUsageMessage.Entry>();
					while (input.available() != 0)
						this.imgGpuUsage.add(ImgGpuUsageMessage.Entry.parseDelimitedFrom(input));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			AppLogger.severe("There was a problem reading ImgGPUUsageMessage");
			this.imgGpuUsage = null;
		}

		try {
			File file = new File(sessionPath, "MemUsageMessage");
			if (file.exists() && file.length() > 0) {
				try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
					this.memUsage = new ArrayList<MemUsageMessage.Entry>();
					while (input.available() != 0)
						this.memUsage.add(MemUsageMessage.Entry.parseDelimitedFrom(input));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			AppLogger.severe("There was a problem reading MemUsageMessage");
			this.memUsage = null;
		}

		try {
			// Same fallback as for CPU: per-process memory is read only when memUsage is empty.
			if (isEmpty(this.memUsage)) {
				File file = new File(sessionPath, "ProcessMemUsageMessage");
				if (file.exists() && file.length() > 0) {
					try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
						this.processMemUsage = new ArrayList<ProcessMemUsageMessage.Entry>();
						while (input.available() != 0)
							this.processMemUsage.add(ProcessMemUsageMessage.Entry.parseDelimitedFrom(input));
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			AppLogger.severe("There was a problem reading ProcessMemUsageMessage");
			this.processMemUsage = null;
		}

		try {
			File file = new File(sessionPath, "BatteryConsumptionMessage");
			if (file.exists() && file.length() > 0) {
				try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
					this.batteryConsumption = new ArrayList<BatteryConsumptionMessage.Entry>();
					while (input.available() != 0)
						this.batteryConsumption.add(BatteryConsumptionMessage.Entry.parseDelimitedFrom(input));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			AppLogger.severe("There was a problem reading BattConsumptionMessage");
			this.batteryConsumption = null;
		}

		try {
			File discoveryMessage = new File(sessionPath, "DiscoveryMessage");
			// Unlike the other files, a missing or empty DiscoveryMessage aborts with
			// SessionException; it extends Exception, not IOException, so the catch below does not
			// take it and it leaves the constructor.
			if (!discoveryMessage.exists())
				throw new SessionException("DiscoveryMessage doesn't exist. This is needed for session start time and key information about the app and device.");
			if (discoveryMessage.length() <= 0) {
				throw new SessionException("DiscoveryMessage is empty. This is needed for session start time and key information about the app and device.");
			}
			try (InputStream input = new BufferedInputStream(new FileInputStream(discoveryMessage))) {
				this.discovery = DiscoveryMessage.Entry.parseDelimitedFrom(input);
			}
		} catch (IOException e) {
			e.printStackTrace();
			AppLogger.severe("There was a problem reading DiscoveryMessage");
			this.discovery = null;
		}

		// The battery stats step is given the session directory, and its run method is called
		// directly on this thread before BatStatsMessage is checked below.
		BatteryStatsThread batteryStatsThread = new BatteryStatsThread();
		batteryStatsThread.setDataDir(sessionPath);
		batteryStatsThread.run();

		try {
			File file = new File(sessionPath, "BatStatsMessage");
			if (file.exists() && file.length() > 0) {
				// A single message is read here, not a list; the field stays null when the stream
				// reports nothing available.
				try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
					if (input.available() != 0) {
						this.batStats = BatStatsMessage.BatteryStatsBuilder.parseDelimitedFrom(input);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			AppLogger.severe("There was a problem reading BatStatsMessage");
			this.batStats = null;
		}

		try {
			File file = new File(sessionPath, "CPUFrequencyMessage");
			if (file.exists() && file.length() > 0) {
				try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
					this.cpuFrequency = new ArrayList<CpuFrequencyMessage.Entry>();
					while (input.available() != 0)
						this.cpuFrequency.add(CpuFrequencyMessage.Entry.parseDelimitedFrom(input));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			AppLogger.severe("There was a problem reading CPUFrequencyMessage");
			this.cpuFrequency = null;
		}

		try {
			File file = new File(sessionPath, "CPUCoresUsageMessage");
			if (file.exists() && file.length() > 0) {
				try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
					this.cpuCoresUsage = new ArrayList<CpuCoresUsageMessage.Entry>();
					while (input.available() != 0)
						this.cpuCoresUsage.add(CpuCoresUsageMessage.Entry.parseDelimitedFrom(input));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			AppLogger.severe("There was a problem reading CPUCoresUsageMessage");
			this.cpuCoresUsage = null;
		}

		try {
			File file = new File(sessionPath, "GPUUsageMessage");
			if (file.exists() && file.length() > 0) {
				try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
					this.gpuUsage = new ArrayList<GpuUsageMessage.Entry>();
					while (input.available() != 0)
						this.gpuUsage.add(GpuUsageMessage.Entry.parseDelimitedFrom(input));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			AppLogger.severe("There was a problem reading GPUUsageMessage");
			this.gpuUsage = null;
		}

		try {
			File file = new File(sessionPath, "InstPowerMessage");
			if (file.exists() && file.length() > 0) {
				try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
					this.instPower = new ArrayList<InstPowerMessage.Entry>();
					while (input.available() != 0)
						this.instPower.add(InstPowerMessage.Entry.parseDelimitedFrom(input));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			AppLogger.severe("There was a problem reading InstPowerMessage");
			this.instPower = null;
		}

		try {
			File file = new File(sessionPath, "NetworkStatsMessage");
			if (file.exists() && file.length() > 0) {
				try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
					this.networkStats = new ArrayList<NetworkStatsMessage.Entry>();
					while (input.available() != 0)
						this.networkStats.add(NetworkStatsMessage.Entry.parseDelimitedFrom(input));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			AppLogger.severe("There was a problem reading NetworkStatsMessage");
			this.networkStats = null;
		}

		// Energy data is read only when discovery exists and its manufacturer equals "Apple"
		// exactly; otherwise iosEnergy stays null.
		if (discovery != null) {
		  if (discovery.getManufacturer().contentEquals("Apple")) {
		    try {
		      File file = new File(sessionPath, "IosEnergyMessage");
		      if (file.exists() && file.length() > 0) {
		        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
		          this.iosEnergy = new ArrayList<IosEnergyMessage.Entry>();
		          while (input.available() != 0)
		            this.iosEnergy.add(IosEnergyMessage.Entry.parseDelimitedFrom(input));
		        }
		      }
		    } catch (IOException e) {
		      e.printStackTrace();
		      AppLogger.severe("There was a problem reading IosEnergyMessage");
		      this.iosEnergy = null;
		    }
		  }
		}

		AppLogger.info("Reading finished: " + (System.currentTimeMillis() - startTime) + "ms");
	}

	// find the time range covered by the data of all the collections
	private void computeTimeRange() {

		// Each non-empty list adds its first entry's first timestamp as a start and its last
		// entry's last timestamp as an end; only those two entries are looked at, and for the
		// array-based lists each of them must hold at least one timestamp.
		List<Long> listStart = new ArrayList<Long>();
		List<Long> listEnd = new ArrayList<Long>();

		if (!isEmpty(this.swapTimeStamps)) {
			listStart.add(this.swapTimeStamps.get(0).getTimestamps(0));
			SwapTimeStampsMessage.Entry last = this.swapTimeStamps.get(this.swapTimeStamps.size() - 1);
			listEnd.add(last.getTimestamps(last.getTimestampsCount() - 1));
		}

		if (!isEmpty(this.cpuUsage)) {
			listStart.add(this.cpuUsage.get(0).getTimestamp());
			listEnd.add(this.cpuUsage.get(this.cpuUsage.size() - 1).getTimestamp());
		}

		if (!isEmpty(this.processCpuUsage)) {
			listStart.add(this.processCpuUsage.get(0).getTimestamp());
			listEnd.add(this.processCpuUsage.get(this.processCpuUsage.size() - 1).getTimestamp());
		}

		if (!isEmpty(this.imgGpuUsage)) {
			listStart.add(this.imgGpuUsage.get(0).getTimestamps(0));
			ImgGpuUsageMessage.Entry last = this.imgGpuUsage.get(this.imgGpuUsage.size() - 1);
			listEnd.add(last.getTimestamps(last.getTimestampsCount() - 1));
		}

		if (!isEmpty(this.memUsage)) {
			listStart.add(this.memUsage.get(0).getTimestamp());
			listEnd.add(this.memUsage.get(this.memUsage.size() - 1).getTimestamp());
		}

		if (!isEmpty(this.processMemUsage)) {
			listStart.add(this.processMemUsage.get(0).getTimestamp());
			listEnd.add(this.processMemUsage.get(this.processMemUsage.size() - 1).getTimestamp());
		}

		if (!isEmpty(this.batteryConsumption)) {
			listStart.add(this.batteryConsumption.get(0).getTimestamp());
			listEnd.add(this.batteryConsumption.get(this.batteryConsumption.size() - 1).getTimestamp());
		}

		if (!isEmpty(this.cpuFrequency)) {
			listStart.add(this.cpuFrequency.get(0).getTimestamp());
			listEnd.add(this.cpuFrequency.get(this.cpuFrequency.size() - 1).getTimestamp());
		}

		if (!isEmpty(this.cpuCoresUsage)) {
			listStart.add(this.cpuCoresUsage.get(0).getTimestamp());
			listEnd.add(this.cpuCoresUsage.get(this.cpuCoresUsage.size() - 1).getTimestamp());
		}

		if (!isEmpty(this.gpuUsage)) {
			listStart.add(this.gpuUsage.get(0).getTimestamp());
			listEnd.add(this.gpuUsage.get(this.gpuUsage.size() - 1).getTimestamp());
		}

		if (!isEmpty(this.instPower)) {
			listStart.add(this.instPower.get(0).getTimestamp());
			listEnd.add(this.instPower.get(this.instPower.size() - 1).getTimestamp());
		}

		if (!isEmpty(this.networkStats)) {
		  listStart.add(this.networkStats.get(0).getTimestamp());
		  listEnd.add(this.networkStats.get(this.networkStats.size() - 1).getTimestamp());
		}

		if (!isEmpty(this.iosEnergy)) {
		  listStart.add(this.iosEnergy.get(0).getTimestamps(0));
		  IosEnergyMessage.Entry last = this.iosEnergy.get(this.iosEnergy.size() - 1);
		  listEnd.add(last.getTimestamps(last.getTimestampsCount() - 1));
		}

		// With no data at all, startTime and endTime keep their default of 0.
		if (listStart.isEmpty()) {
			this.duration = 0;
		} else {
			// Example: CPU spanning 1000 to 5000 and memory spanning 800 to 4200 give start 800,
			// end 5000 and duration 4200; start and end may come from different lists.
			this.startTime = Collections.min(listStart);
			this.endTime = Collections.max(listEnd);
			this.duration = endTime - startTime;
			// A negative span, possible when a list's last timestamp precedes its first, is
			// clamped to 0.
			if (duration < 0)
				duration = 0;
		}
	}

	// converts the read messages into metrics, with times relative to the session start
	private void populateMetrics() {
		// Returns early when writeSummary runs again, so no samples are added twice.
		if (metrics.isReady()) {
			return;
		}

		metrics.setStartTime(startTime);
		// The report's end time holds the duration, so report times are offsets from startTime
		// rather than raw timestamps.
		metrics.setEndTime(duration);
		metrics.setLastTime(startOffset);

		// This also sets the report label that writeSummary copies; without discovery the summary
		// label falls back to the placeholder.
		if (discovery != null)
		{
			addDiscoveryInfo();
		}

		if (!isEmpty(swapTimeStamps)) {
			addSwapData();
		}

		// At most one of cpuUsage and processCpuUsage has entries, because readMessages reads the
		// second only when the first is empty; both feed the same series, and the memory pair
		// below works the same way.
		if (!isEmpty(cpuUsage)) {
			addCpuData();
		}
		if (!isEmpty(processCpuUsage)) {
			addProcessCpuData();
		}

		if (!isEmpty(imgGpuUsage)) {
			addImgGpuData();
		}

		if (!isEmpty(memUsage)) {
			addMemData();
		}
		if (!isEmpty(processMemUsage)) {
			addProcessMemData();
		}

		if (!isEmpty(batteryConsumption)) {
			addBatteryData();
		}

		if (!isEmpty(instPower)) {
			addInstPowerData();
		}
		if (!isEmpty(iosEnergy)) {
			addIosEnergyData();

		}

		// Set last, so the guard above sees a ready report only once every series has been added.
		metrics.setReady(true);
	}

	/**
	 * Flattens each entry's parallel timestamp and frame count arrays into one list of offset and
	 * frame count pairs. Index i of frameCounts belongs to index i of timestamps, so frameCounts
	 * needs at least as many values. Example: timestamp 1500 with start 1000 gives offset 500.
	 */
	private void addSwapData () {

		List<Pair2<Long, Integer>> list = new ArrayList<Pair2<Long, Integer>>();

		for (SwapTimeStampsMessage.Entry e : swapTimeStamps) {

			int size = e.getTimestampsCount();

			for (int i=0; i<size; i++) {
				// Samples before the session start are dropped; one exactly at the start is kept.
				if (e.getTimestamps(i) - startTime >= 0) {
				  list.add(new Pair2<Long, Integer>((e.getTimestamps(i) - startTime), Integer.valueOf(e.getFrameCounts(i))));

				}
			}
		}

		// fillFrameRateStats later takes the median and the stability from these samples.
		metrics.getMedianStats().setSamples(list);
	}

	/**
	 * Builds the CPU series: each entry's overall usage becomes a sample, and its extra values
	 * become annotations labelled by StatLabels.cpuLabel under the same offset. Entries without
	 * extra values add a sample but no annotation pair, so the two lists can differ in length.
	 */
	private void addCpuData () {

		List<Pair2<Long, Float>> list = new ArrayList<Pair2<Long, Float>>();
		List<Pair2<Long, List<MetricSeries.Annotation>>> dbgVariables =
		new ArrayList<Pair2<Long, List<MetricSeries.Annotation>>>();

		for (CpuUsageMessage.Entry e : cpuUsage) {
			if (e.getTimestamp() - startTime >= 0) {
				long ts = e.getTimestamp() - startTime;
				list.add(new Pair2<Long, Float>(ts, e.getUsage()));

				List<MetricSeries.Annotation> l = new ArrayList<MetricSeries.Annotation>();

				for (int i=0; i<e.getValuesCount(); i++) {
					l.add(new MetricSeries.Annotation(StatLabels.cpuLabel(e, i), e.getValues(i)));
				}
				if (!l.isEmpty())
					dbgVariables.add(new Pair2<Long, List<MetricSeries.Annotation>>(ts, l));
			}
		}

		metrics.getMetrics().addSamples(list, dbgVariables);
	}

	/**
	 * Same shape as addCpuData for per-process entries, labelled with processCpuLabel, and it adds
	 * to the same report series that setCpuStats reads for the median.
	 */
	private void addProcessCpuData () {

		List<Pair2<Long, Float>> list = new ArrayList<Pair2<Long, Float>>();
		List<Pair2<Long, List<MetricSeries.Annotation>>> dbgVariables =
		new ArrayList<Pair2<Long, List<MetricSeries.Annotation>>>();

		for (ProcessCpuUsageMessage.Entry e : processCpuUsage) {
			if (e.getTimestamp() - startTime >= 0) {
				long ts = e.getTimestamp() - startTime;
				list.add(new Pair2<Long, Float>(ts, e.getUsage()));

				List<MetricSeries.Annotation> l = new ArrayList<MetricSeries.Annotation>();

				for (int i=0; i<e.getValuesCount(); ++i) {
					l.add(new MetricSeries.Annotation(StatLabels.processCpuLabel(e, i), e.getValues(i)));
				}
				if (!l.isEmpty())
					dbgVariables.add(new Pair2<Long, List<MetricSeries.Annotation>>(ts, l));
			}
		}

		metrics.getMetrics().addSamples(list, dbgVariables);
	}

	/**
	 * Primary usage becomes the main sample and secondary usage the parallel value at the same
	 * offset, one pair per timestamp index; setGpuStats later takes the larger of the two medians.
	 */
	private void addImgGpuData () {

		List<Pair2<Long, Float>> list = new ArrayList<Pair2<Long, Float>>();
		List<Pair2<Long, Float>> dbgVariables = new ArrayList<Pair2<Long, Float>>();

		for (ImgGpuUsageMessage.Entry e : this.imgGpuUsage) {
			for (int i=0; i<e.getTimestampsCount(); i++) {
				if (e.getTimestamps(i) - startTime >= 0) {
					long ts = e.getTimestamps(i) - startTime;
					list.add(new Pair2<Long, Float>(ts, Float.valueOf(e.getPrimaryUsage(i))));

					dbgVariables.add(new Pair2<Long, Float>(ts, Float.valueOf(e.getSecondaryUsage(i))));
				}
			}
		}

		metrics.getFloatStats().addSamples(list, dbgVariables);
	}

	/**
	 * Used memory is the sample and total memory the parallel value at the same offset; the offset
	 * is computed once and tested before use.
	 */
	private void addMemData () {

		List<Pair2<Long, Integer>> list = new ArrayList<Pair2<Long, Integer>>();
		List<Pair2<Long, Integer>> dbgVariables = new ArrayList<Pair2<Long, Integer>>();

		for (MemUsageMessage.Entry e : this.memUsage) {
			long ts = e.getTimestamp() - startTime;
			if (ts >= 0) {
				list.add(new Pair2<Long, Integer>(ts, Integer.valueOf(e.getUsedMemory())));

				dbgVariables.add(new Pair2<Long, Integer>(ts, Integer.valueOf(e.getTotalMemory())));
			}
		}

		metrics.getRoundedStats().addSamples(list, dbgVariables);
	}

	/**
	 * Per-process counterpart of addMemData, feeding the same rounded series that setMemoryStats
	 * reads.
	 */
	private void addProcessMemData () {

		List<Pair2<Long, Integer>> list = new ArrayList<Pair2<Long, Integer>>();
		List<Pair2<Long, Integer>> dbgVariables = new ArrayList<Pair2<Long, Integer>>();

		for (ProcessMemUsageMessage.Entry e : this.processMemUsage) {
			long ts = e.getTimestamp() - startTime;
			if (ts >= 0) {
				list.add(new Pair2<Long, Integer>(ts, Integer.valueOf(e.getUsedMemory())));

				dbgVariables.add(new Pair2<Long, Integer>(ts, Integer.valueOf(e.getTotalMemory())));
			}
		}

		metrics.getRoundedStats().addSamples(list, dbgVariables);
	}

	/**
	 * Each kept reading becomes a Counters with its battery level and its active and visible
	 * flags; the list replaces the report's counters, and writeSummary uses its first and last
	 * items as start and end battery.
	 */
	private void addBatteryData () {

		ArrayList<Counters> list = new ArrayList<Counters>();

		for (BatteryConsumptionMessage.Entry e : this.batteryConsumption) {

			long ts = e.getTimestamp() - startTime;

			if (ts >= 0) {

				Counters counter = new Counters(ts, e.getLevel());
				counter.setActive( e.getActive() );
				counter.setVisible( e.getVisible() );
				list.add(counter);
			}
		}
		metrics.setCounters(list);
	}

	/**
	 * Copies device, app and label fields from the discovery entry into the report; the platform
	 * name is filled from the OS version field.
	 */
	private void addDiscoveryInfo () {

		metrics.getDeviceRecord().setManufacturer(this.discovery.getManufacturer());
		metrics.getDeviceRecord().setModel(this.discovery.getModel());
		metrics.getDeviceRecord().setDeviceName(this.discovery.getDeviceName());
		metrics.getDeviceRecord().setSerial(this.discovery.getSerial());
		metrics.getDeviceRecord().setCpuName(this.discovery.getCpuName());
		metrics.getDeviceRecord().setOsVersion(this.discovery.getOsVersion());

		metrics.getDeviceRecord().setPlatformName(this.discovery.getOsVersion());
		Platform p = metrics.getDeviceRecord().getPlatform();
		metrics.getDeviceRecord().setPlatform(p);

		metrics.getTag().setAppName(this.discovery.getAppName());
		metrics.getTag().setPackageName(this.discovery.getPackageName());
		metrics.getTag().setAppVersion(this.discovery.getAppVersion());

		metrics.setLabel(this.discovery.getAppLabel());

		// Imagination and Qualcomm are matched case-sensitively, nvidia and arm on the lower-cased
		// name, so any vendor containing arm in any case maps to OTHER; a vendor matching none of
		// them leaves the GPU kind as it was.
		String gpu_vendor = this.discovery.getGpuVendor();
		if (gpu_vendor != null) {
			if (gpu_vendor.contains("Imagination")) {
				metrics.getDeviceRecord().setGpuKind(ResourceKind.IMG);
			}
			else if (gpu_vendor.contains("Qualcomm") || gpu_vendor.toLowerCase().contains("nvidia") || gpu_vendor.toLowerCase().contains("arm")) {
				metrics.getDeviceRecord().setGpuKind(ResourceKind.OTHER);
			}
		}
	}

	/**
	 * Builds voltage, current and power series from instantaneous readings, stores mean current
	 * and mean voltage on the report pair, computes the composite stats, then applies the battery
	 * capacity when one is known.
	 */
	private void addInstPowerData () {

		List<Pair2<Long, Float>> voltages = new ArrayList<Pair2<Long, Float>>();
		List<Pair2<Long, Float>> currents = new ArrayList<Pair2<Long, Float>>();
		List<Pair2<Long, Integer>> powers = new ArrayList<Pair2<Long, Integer>>();

		for (InstPowerMessage.Entry e : this.instPower) {

			// Strictly greater than 0, so a reading exactly at the session start is dropped,
			// unlike in the swap, CPU, GPU, memory and battery series.
			if (e.getTimestamp() - startTime > 0) {
				long ts = e.getTimestamp() - startTime;

				// voltage * current = power
				int power = (int)(e.getVoltage() * e.getCurrent());

				// Zero-power readings are skipped for all three lists together, so the lists stay
				// index-aligned.
				if (power != 0) {

					// The power tested above was truncated toward zero by the int cast: 3.8 times
					// 0.5 gives 1.9, stored as 1, while 0.2 times 3.0 gives 0.6, stored as 0 and
					// so skipped.
					powers.add(new Pair2<Long, Integer>(ts, Integer.valueOf(power)));
					voltages.add(new Pair2<Long, Float>(ts, Float.valueOf(e.getVoltage())));
					currents.add(new Pair2<Long, Float>(ts, Float.valueOf(e.getCurrent())));

				}

			}
		}

		// Samples are set first because the means and computeStats below read them back from the
		// composite stats.
		metrics.getCompositeStats().setSamples(voltages, currents, powers);

		if (voltages.size() > 0) {
			metrics.setPair(new DoublePair());

			// X holds the mean current and Y the mean voltage; the pair is created only when at
			// least one reading was kept.
			double mean_amperage = Statistics.mean(metrics.getCompositeStats().getCurrentSamples());
			metrics.getPair().setX(mean_amperage);

			double mean_voltage = Statistics.mean(metrics.getCompositeStats().getVoltageSamples());
			metrics.getPair().setY(mean_voltage);
		}

		metrics.getCompositeStats().computeStats();

		if (this.batStats != null) {

			// A capacity of -1 skips this step; otherwise the capacity is applied after
			// computeStats has run.
			if (this.batStats.getCapacity() != -1) {

				metrics.getCompositeStats().setBatteryCapacity(Integer.valueOf(this.batStats.getCapacity()));
				metrics.getCompositeStats().applyBatteryCapacity();

			}
		}
	}

	/**
	 * Builds the energy impact series from each entry's parallel timestamp and impact arrays,
	 * keeping only offsets above 0, stores their mean as the report pair's X and computes the
	 * stats.
	 */
	private void addIosEnergyData () {

		List<Pair2<Long, Integer>> impact = new ArrayList<Pair2<Long, Integer>>();

		for (IosEnergyMessage.Entry e : this.iosEnergy) {

			for (int i=0; i<e.getTimestampsList().size(); i++) {
				if (e.getTimestamps(i) - startTime > 0) {

					impact.add(new Pair2<Long, Integer>((e.getTimestamps(i) - startTime), Integer.valueOf(e.getEnergyImpact(i))));

				}
			}
		}

		metrics.getFpsStats().setSamples(impact);

		if (impact.size() > 0) {

			metrics.setPair(new DoublePair());
			double avg_impact = Statistics.mean(metrics.getFpsStats().getSamples());
			metrics.getPair().setX(avg_impact);
		}

		metrics.getFpsStats().computeStats();

		// The capacity passed is defaultCount, 0 as initialized, and it is applied even when no
		// samples were kept.
		metrics.getFpsStats().setBatteryCapacity(Integer.valueOf(this.defaultCount));
		metrics.getFpsStats().applyBatteryCapacity();
	}


	// frame rate values of the summary
	private void fillFrameRateStats () {
		// medianFps comes from the swap samples; the stability is what
		// Statistics.sumPercentInRange returns for the frequency percentages of those samples,
		// given the median and the two 20 arguments.
		int medianFps = metrics.getMedianStats().getMedian();

		double fps_20_40_only = Statistics.sumPercentInRange(Statistics.frequencyPercent(metrics.getMedianStats().getSamples()), medianFps, 20, 20);

		summaryBuilder.setMedianFps(medianFps);
		// Range, variance, minimum and maximum are written as 0 rather than computed.
		summaryBuilder.setFpsRange(0);
		summaryBuilder.setFpsStability(fps_20_40_only);

		summaryBuilder.setFpsVariance(0.0);
		summaryBuilder.setFpsMinimum(0.0);
		summaryBuilder.setFpsMaximum(0.0);
	}

	// cpu median
	private void setCpuStats () {
		// Median of the CPU series, which holds either the system-wide or the per-process usage
		// samples.
		float cpuMedian = Statistics.medianFloat(metrics.getMetrics().getSamples());
		summaryBuilder.setMedianCpu( cpuMedian );
	}

	// higher of the two gpu medians
	private void setGpuStats () {
		// Example: medians of 30 and 45 give 45.
		float gpuImgMedian = Statistics.medianFloat(metrics.getFloatStats().getSamples());
		float gpuOtherMedian = Statistics.medianFloat(metrics.getFloatStats().getSecondarySamples());
		float gpuMax = Math.max(gpuImgMedian, gpuOtherMedian);
		summaryBuilder.setMedianGpu( gpuMax );
	}

	// memory median
	private void setMemoryStats () {
		// Median of the rounded series of used-memory samples from either memory list.
		int medianMemory = Statistics.median(metrics.getRoundedStats().getSamples());
		summaryBuilder.setMedianMemory( medianMemory );
	}

	// utility.
	private void writeMessage(AbstractMessageLite obj, File f) throws IOException {
		// The stream is closed in finally whether or not the write succeeds.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		try {
			obj.writeDelimitedTo(out);
		} catch (IOException e) {
			// Write errors are rethrown to the caller. One whose message contains "stream closed"
			// is not printed, and any other is printed first.
			if (e.getMessage() == null || !e.getMessage().toLowerCase().contains("stream closed"))
				e.printStackTrace();
			throw e;
		} finally {
			out.close();
		}
	}

	/**
	 * A list is null when its file was missing or empty, failed to read, or was skipped by a
	 * fallback rule.
	 */
	private boolean isEmpty (List<?> value) {
		return value == null || value.size() == 0;
	}

	/**
	 * Exception thrown in case of errors in the session structures
	 */
	@SuppressWarnings("serial")
	public static class SessionException extends Exception
	{
		public SessionException()
		{
			super();
		}

		/**
		 * Carries the reason given to the caller, such as a missing session directory or
		 * DiscoveryMessage.
		 */
		public SessionException(String message)
		{
			super(message);
		}

	} // end SessionException


}
