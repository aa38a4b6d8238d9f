/*
 * Reads the BattInfoMessage file from the folder given by setFileName on its own thread and hands
 * the voltage and technology to the listener. If the file is missing or empty, the listener is
 * still called, with voltage 0 and a null technology.
 */
package com.lorvedex.metricscollector.threads;

import com.lorvedex.metricscollector.interfaces.BatInfoLoadedListener;
import com.lorvedex.metricscollector.protobuf.BattInfoPBMessage.BattInfoMessage;

import debug.logging.DebugLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BatteryInfoLoaderThread extends Thread {
	private String filePath;
	private BatInfoLoadedListener batInfoLoadedListener;

	private int voltage = 0;
	private String technology = null;
	
	public BatteryInfoLoaderThread(BatInfoLoadedListener batInfoLoadedListener) {
		this.batInfoLoadedListener = batInfoLoadedListener;
	}

	/**
	 * Must be set before start(); it names the folder that holds the file, not the file itself.
	 */
	public void setFileName(String filePath) {
		this.filePath = filePath;
	}

	@Override
	public void run() {
		Thread.currentThread().setName(this.getClass().getSimpleName());

		if (batInfoFileExists(filePath)) {
			readBattInfo();
		}
		batInfoLoadedListener.batInfoLoaded(voltage, technology);
	}

	/**
	 * Static so callers can test the folder before starting the thread; the path is basePath
	 * followed by /BattInfoMessage.
	 */
	public static final boolean batInfoFileExists(String basePath) {
		String filePath = basePath + "/" + "BattInfoMessage";
		File f = new File(filePath);
		boolean existsAndNotEmpty = (f.exists() && (f.length() > 0) ? true : false);
		DebugLog.log(1, "BatteryInfoLoaderThread " + "existsAndNotEmpty: " + existsAndNotEmpty);
		return existsAndNotEmpty;
	}
	
	
	private void readBattInfo() {
		String path = filePath + "/" + "BattInfoMessage";
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path);
			DataInputStream dis = new DataInputStream(fis);

			// Reads delimited records until no bytes remain; each one overwrites the fields, so
			// with several records only the last one is reported.
			while (dis.available() != 0) {
				BattInfoMessage inBattInfoMessage = BattInfoMessage.parseDelimitedFrom(dis);
				voltage = inBattInfoMessage.getVoltage();
				if (inBattInfoMessage.hasTechnology()) {
					technology = inBattInfoMessage.getTechnology();
				} else {
					// A record without technology yields this placeholder, unlike the null passed
					// on when no file exists.
					technology = "Not available";
				}
			}
			dis.close();
		} catch (FileNotFoundException e) {
			DebugLog.log(1, "BatteryInfoLoaderThread " + "FileNotFoundException: " + e.getStackTrace().toString());
			e.printStackTrace();
		} catch (IOException e) {
			DebugLog.log(1, "BatteryInfoLoaderThread " + "IOException: " + e.getStackTrace().toString());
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
