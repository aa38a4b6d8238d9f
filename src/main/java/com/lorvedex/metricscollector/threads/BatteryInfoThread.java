/*
 * Takes a one-time reading of battery voltage and technology from the sticky battery broadcast and
 * publishes it as a BattInfoMessage. When a SocketThread is set, the message is sent through it as
 * message type 9. Otherwise it is written as a single delimited record to a BattInfoMessage file
 * in mBaseDir, the file that BatteryInfoLoaderThread reads back.
 */
package com.lorvedex.metricscollector.threads;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.lorvedex.metricscollector.protobuf.BattInfoPBMessage.BattInfoMessage;

import debug.logging.DebugLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BatteryInfoThread extends Thread {
	private SocketThread socketThread;
	private int voltage = 0;
	private File mBaseDir;

	private String technology = null;
	private Context mContext;

	/**
	 * Set before start() to send instead of writing; when it stays null, setBaseDir must have been
	 * called.
	 */
	public void setSocketThread(SocketThread socketThread) {
		this.socketThread = socketThread;
	}

	public void setBaseDir(File baseDir) {
		mBaseDir = baseDir;
	}

	public BatteryInfoThread(Context iContext){
		mContext = iContext;
	}

	@Override
	public void run() {
		Thread.currentThread().setName(this.getClass().getSimpleName());

		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = mContext.registerReceiver(null, ifilter);
		
		// Voltage defaults to 0 when the broadcast lacks the extra.
		voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
		technology = batteryStatus.getExtras().getString(BatteryManager.EXTRA_TECHNOLOGY);
		DebugLog.log(1, "BatteryInfoThread " + "voltage and technology: " + voltage +" / "+ technology);

		try {
			BattInfoMessage.Builder bim = BattInfoMessage.newBuilder();
			// Technology is set only when present, so a reader sees hasTechnology false and
			// substitutes its own placeholder.
			if (technology != null) {
				bim.setTechnology(technology);
			}
			bim.setVoltage(voltage);
			
			BattInfoMessage battInfo = bim.build();

			if (socketThread != null) {
				DebugLog.log(1, "socketThread is not null: ");
				socketThread.sendMessage(9, battInfo);
			} else {
				DebugLog.log(1, "socketThread is null: ");
				File batteryInfoFile = new File(mBaseDir, "BattInfoMessage");
				// Opening the file replaces any earlier record, and the finally closes it even if
				// the write fails.
				DataOutputStream bi_dos = new DataOutputStream(new FileOutputStream(batteryInfoFile));
				try {
					battInfo.writeDelimitedTo(bi_dos);
				} finally {
					bi_dos.close();
				}
			}

		} catch (FileNotFoundException e) {
			DebugLog.log(1, "BatteryInfoThread " + "FileNotFoundException: " + e.getStackTrace().toString());
			e.printStackTrace();
		} catch (IOException e) {
			DebugLog.log(1, "BatteryInfoThread " + "IOException: " + e.getStackTrace().toString());
			e.printStackTrace();
		}

	}
}
