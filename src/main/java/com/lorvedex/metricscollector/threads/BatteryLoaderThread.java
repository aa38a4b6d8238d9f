/*
 * Loads the battery consumption records written by BatteryCaptureThread and splits them into
 * parallel level, temperature and timestamp lists. It also derives timestamps relative to a base
 * and passes all four lists to the listener on this thread. setFileName must be called before
 * start(); setMinAbsTS is optional. When the file is missing or empty, all four lists stay null;
 * when reading fails partway, the lists hold the records read so far.
 */
package com.lorvedex.metricscollector.threads;

import com.lorvedex.metricscollector.interfaces.BatLoadedListener;
import com.lorvedex.metricscollector.protobuf.BatteryConsumptionPBMessage.BatteryConsumptionMessage;
import com.google.protobuf.InvalidProtocolBufferException;

import debug.logging.DebugLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class BatteryLoaderThread extends Thread {
	private String filePath;
	private BatLoadedListener batLoadedListener;
	private ArrayList<Integer> sBatLevel = null;
	private ArrayList<Float> sBatTemperature = null;
	private ArrayList<Long> sBatTimeStamps = null;
	private ArrayList<Long> sRelativeBatTimeStamps = null;
	/**
	 * Shared chart origin in milliseconds; the default -1, or any other negative value, means the
	 * first record's timestamp is used instead.
	 */
	private long minAbsTSCharts = -1;

	public BatteryLoaderThread(BatLoadedListener batLoadedListener) {
		this.batLoadedListener = batLoadedListener;
	}

	public void setFileName(String filePath) {
		this.filePath = filePath;
	}

	public void setMinAbsTS(long minAbsTSCharts) {
		this.minAbsTSCharts = minAbsTSCharts;
	}

	@Override
	public void run() {
		Thread.currentThread().setName(this.getClass().getSimpleName());

		if (batteryFileExists(filePath)) {
			readBatData();
			relativeBatTimeStamps();
		}
		batLoadedListener.batLoaded(sBatLevel, sBatTemperature, sBatTimeStamps, sRelativeBatTimeStamps);
	}

	private void relativeBatTimeStamps() {
		// Skipped when no records were read, which leaves the relative list null.
		if (sBatTimeStamps != null && sBatTimeStamps.size() > 0) {
			// E.g. with minAbsTSCharts 1000 and timestamps 1500 and 2500, the result is 500 and
			// 1500; with the default -1, the same data gives 0 and 1000.
			Long baseTS = minAbsTSCharts >= 0 ? minAbsTSCharts : sBatTimeStamps.get(0);
			sRelativeBatTimeStamps = new ArrayList<Long>();
			long relativeTS;
			for (Long absoluteTS : sBatTimeStamps) {
				relativeTS = absoluteTS - baseTS;
				sRelativeBatTimeStamps.add(relativeTS);
			}
		}
	}

	public static final boolean batteryFileExists(String basePath) {
		String filePath = basePath + "/" + "BatteryConsumptionMessage";
		File f = new File(filePath);
		return f.exists() && f.length() > 0;
	}

	private void readBatData() {
		String path = filePath + "/" + "BatteryConsumptionMessage";
		FileInputStream fis = null;
		// Lists are created before the file is opened, so a read that fails at once still yields
		// empty lists rather than null ones.
		sBatTimeStamps = new ArrayList<Long>();
		sBatLevel = new ArrayList<Integer>();
		sBatTemperature = new ArrayList<Float>();

		try {
			fis = new FileInputStream(path);
			DataInputStream dis = new DataInputStream(fis);

			// All three lists grow together, one entry per record, so index i refers to the same
			// sample in each.
			while (dis.available() != 0) {
				BatteryConsumptionMessage inMessage = BatteryConsumptionMessage.parseDelimitedFrom(dis);

				sBatLevel.add(inMessage.getBatteryLevel());
				sBatTemperature.add(inMessage.getBatteryTemperature());
				sBatTimeStamps.add(inMessage.getTimeStamp());
			}
			dis.close();
		} catch (FileNotFoundException e) {
			DebugLog.log(1, "BatteryLoaderThread " + "FileNotFoundException: " + e.getStackTrace().toString());
			e.printStackTrace();
		} catch (InvalidProtocolBufferException e) {
			DebugLog.log(1, "BatteryLoaderThread " + "InvalidProtocolBufferException: " + e.getStackTrace().toString());
			e.printStackTrace();
		} catch (IOException e) {
			DebugLog.log(1, "BatteryLoaderThread " + "IOException: " + e.getStackTrace().toString());
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
