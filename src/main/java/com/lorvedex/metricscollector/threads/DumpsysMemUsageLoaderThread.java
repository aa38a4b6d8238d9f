/*
 * Loads memory samples from the AndroidMemUsageMessage file in a directory, derives relative
 * timestamps and an average total, and hands them to a listener. run reads the length-delimited
 * protobuf records into parallel lists of a DumpMemValues object and rebases the timestamps
 * against either a caller-set zero or the first sample. It then calls dumpsysMemUsageLoaded with
 * the values, followed by dumpsysMemAvgLoaded with the average. setFileName must be called before
 * start, and setMinAbsTS also before start if a shared zero is wanted. A missing or empty file
 * still produces both callbacks, with no samples added and an average of 0.
 */
package com.lorvedex.metricscollector.threads;

import com.lorvedex.metricscollector.interfaces.DumpsysMemUsageLoadedListener;
import com.lorvedex.metricscollector.protobuf.AndroidMemUsagePBMessage;
import com.lorvedex.metricscollector.utils.DumpMemValues;
import com.google.protobuf.InvalidProtocolBufferException;

import debug.logging.DebugLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This thread class is responsible to read and process the Data collected from
 * the dumpsys. The values read are entered into the DumpMemValues object
 * instance.
 * 
 * 
 */
public class DumpsysMemUsageLoaderThread extends Thread {

	/** The DumpsysMemUsageLoadedListener instance. */
	private DumpsysMemUsageLoadedListener memUsageLoadedListener;

	/** The mem values. */
	private DumpMemValues memValues;

	/** The file path. */
	private String filePath;

	/**
	 * Absolute timestamp used as zero for the relative timestamps; the constructor's -1 means none
	 * was set, so the first sample's timestamp is used.
	 */
	private long minAbsTSCharts;

	/**
	 * Integer mean of the total values; it stays 0 when there are no samples.
	 */
	private int sMemUsageAverage;

	public DumpsysMemUsageLoaderThread(DumpsysMemUsageLoadedListener loadedListener) {
		this.memValues = new DumpMemValues();
		this.minAbsTSCharts = -1;
		this.sMemUsageAverage = 0;
		this.memUsageLoadedListener = loadedListener;
	}

	public void run() {
		Thread.currentThread().setName(this.getClass().getSimpleName());
		if (memFileExists(filePath)) {
			readMemData();
			relativeMemTimeStamps();
		}
		// The values callback fires before the average is computed, so the average reaches the
		// listener only through the second callback.
		memUsageLoadedListener.dumpsysMemUsageLoaded(memValues);
		calculateAvgMemUsage();
		memUsageLoadedListener.dumpsysMemAvgLoaded(sMemUsageAverage);
	}

	private void relativeMemTimeStamps() {
		if (memValues.getTimestamps() != null && memValues.getTimestamps().size() > 0) {
			Long tsZero;
			// A zero or positive minAbsTSCharts wins. For example, with a zero of 1000 and samples
			// at 1500 and 2500, the relative timestamps are 500 and 1500. Without it, the first
			// sample maps to 0.
			if (minAbsTSCharts >= 0) {
				tsZero = minAbsTSCharts;
			} else {
				tsZero = memValues.getTimestamps().get(0);
			}
			// Each relative value is appended in sample order, which keeps relTimestamps aligned
			// by index with timestamps.
			for (long absTS : memValues.getTimestamps()) {
				long relTS = absTS - tsZero;
				memValues.getRelTimestamps().add(relTS);
			}
		}
	}

	private void calculateAvgMemUsage() {
		if (memValues.getTotalVals() != null && memValues.getTotalVals().size() > 0) {
			long memUsageSum = 0;
			int sample_count = 0;
			// The sum is kept in a long so large totals don't overflow before the division. The
			// result is truncated: totals of 100 and 101 give 201 / 2 = 100.
			for (sample_count = 0; sample_count < memValues.getTotalVals().size(); sample_count++) {
				memUsageSum += memValues.getTotalVals().get(sample_count);
			}
			sMemUsageAverage = (int) (memUsageSum / memValues.getTotalVals().size());
		}
	}

	/**
	 * Reads the data from the proto message file and populates the MemValues
	 * object.
	 */
	public void readMemData() {
		// The file name is fixed and filePath names only its directory, so setFileName must
		// receive a directory path.
		String filePathAndName = filePath + "/AndroidMemUsageMessage";
		DataInputStream dis = null;

		try {
			FileInputStream fis = new FileInputStream(filePathAndName);
			dis = new DataInputStream(fis);
			// available() detects the end of the file. Each pass parses one length-delimited
			// message and appends one entry to every list, so index i refers to the same sample in
			// all of them.
			while (dis.available() != 0) {
				AndroidMemUsagePBMessage.AndroidMemUsageMessage memUsageMessage = AndroidMemUsagePBMessage.AndroidMemUsageMessage
						.parseDelimitedFrom(dis);

				memValues.getJavaVals().add(memUsageMessage.getJava());
				memValues.getNativeVals().add(memUsageMessage.getNative());

				memValues.getGraphicsVals().add(memUsageMessage.getGraphics());
				memValues.getSystemVals().add(memUsageMessage.getSystem());

				// appTotalVals keeps the app total alone, while totalVals adds the system value;
				// for example, a total of 50 and a system value of 30 give 50 and 80.
				memValues.getAppTotalVals().add(memUsageMessage.getTotal());

				memValues.getTotalVals().add(
						memUsageMessage.getTotal() + memUsageMessage.getSystem());
				memValues.getTimestamps().add(memUsageMessage.getTimeStamp());
			}
			dis.close();
		} catch (FileNotFoundException e1) {
			DebugLog.log(1, "FileNotFoundException: " + e1.getStackTrace().toString());
			e1.printStackTrace();
		} catch (InvalidProtocolBufferException e) {
			DebugLog.log(1, "InvalidProtocolBufferException: " + e.getStackTrace().toString());
			e.printStackTrace();
		} catch (IOException e) {
			DebugLog.log(1, "IOException: " + e.getStackTrace().toString());
			e.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A zero-length file counts as absent, so run skips reading and reports no samples.
	 */
	public static final boolean memFileExists(String filePath) {
		String memUsageMsgFile = filePath + "/AndroidMemUsageMessage";
		File memUsageMsg = new File(memUsageMsgFile);
		if (memUsageMsg.exists() && memUsageMsg.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets the file name.
	 * 
	 * @param filePath
	 *            the new file name
	 */
	public void setFileName(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Sets the absolute timestamp used as zero for the relative memory
	 * timestamps; a negative value means the first recorded timestamp is used.
	 * 
	 * @param anAbsTS
	 *            the absolute timestamp
	 */
	public void setMinAbsTS(long anAbsTS) {
		this.minAbsTSCharts = anAbsTS;
	}
}
