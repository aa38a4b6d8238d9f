/*
 * Samples battery, network and audio state every mInterval seconds and emits each sample as a
 * BatteryConsumptionMessage. When a SocketThread is set, samples are sent through it as message
 * type 7; otherwise they are written one after another as length-delimited records to a
 * BatteryConsumptionMessage file in mBaseDir, which is recreated when the thread starts. The
 * setters must be called before start(): the wait object and the written listener are always used,
 * and the base directory only in file mode. The loop stops when the WaitObject's running condition
 * turns false or the wait is interrupted. One last sample is then recorded, the file is closed and
 * the listener is told the metrics were written.
 */
package com.lorvedex.metricscollector.threads;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.lorvedex.metricscollector.interfaces.IMetricsWrittenListener;
import com.lorvedex.metricscollector.protobuf.BatteryConsumptionPBMessage.BatteryConsumptionMessage;
import com.lorvedex.metricscollector.utils.WaitObject;

import debug.logging.DebugLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BatteryCaptureThread extends Thread {
	private ConnectivityManager mConnMgr;
	private AudioManager mAudioService;
	private SocketThread socketThread;
	private File mBaseDir;
	private int mInterval;
	private WaitObject mWaitObject;
	private IntentFilter ifilter = null;
	private Intent batteryStatus = null;

	/**
	 * Scratch fields refilled by each gatherBatteryConsumption call and read right afterwards by
	 * run on the same thread.
	 */
	private boolean isCharging, usbCharge, acCharge, wifiOn, mobileOn;
	private int vol, level, scale, batteryPercentage;
	private float batteryTemperature;
	private long timeStamp;
	private boolean mLogChargingState;
	private float batteryPct;
	private Context mContext;

	private NetworkInfo wifi = null,mobile = null;

	private IMetricsWrittenListener mMetricsWrittenListener;

	public BatteryCaptureThread(ConnectivityManager connMgr, AudioManager audioService, Context iContext) {
		// Defaults: one sample every 30 seconds, with charging state included.
		mInterval = 30;
		mConnMgr = connMgr;
		mAudioService = audioService;
		mLogChargingState = true;
		mContext = iContext;
	}

	public void setSocketThread(SocketThread socketThread) {
		this.socketThread = socketThread;
	}

	public void setMetricsWrittenListener(IMetricsWrittenListener metricsWrittenListener) {
		mMetricsWrittenListener = metricsWrittenListener;
	}

	/**
	 * Seconds between samples; run multiplies by 1000 for Object.wait, so 30 waits up to 30000 ms,
	 * and 0 would wait until notified.
	 */
	public void setLoggingInterval(int interval) {
		mInterval = interval;
	}

	public void setBaseDir(File baseDir) {
		mBaseDir = baseDir;
	}

	public void setLogChargingState(boolean logChargingState) {
		mLogChargingState = logChargingState;
	}

	public void setWaitObject(WaitObject waitObject) {
		mWaitObject = waitObject;
	}

	private void gatherBatteryConsumption() {
		// Flags are reset first so a missing network type, or disabled charging logging, leaves
		// them false rather than holding the previous sample's values.
		wifiOn = false;
		mobileOn = false;
		isCharging = false;
		usbCharge = false;
		acCharge = false;
		vol = 0;
		batteryPercentage = 0;

		wifi = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		mobile = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (wifi != null) {
			wifiOn = wifi.isAvailable();
		}
		if (mobile != null) {
			mobileOn = mobile.isAvailable();
		}
		vol = mAudioService.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast just returns
		// its last intent, so there is nothing to unregister.
		batteryStatus = mContext.registerReceiver(null, ifilter);
		
		level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Level scaled to percent, e.g. level 45 on scale 50 gives 90.0, which is truncated to 90
		// in batteryPercentage.
		batteryPct = (level / (float)scale)*100;
		DebugLog.log(1, "gatherBatteryConsumption "+ "level, scale: " + level +" / "+ scale);
		// The temperature extra is in tenths of a degree, so 315 becomes 31.5.
		batteryTemperature = (batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)/(float) 10);
		batteryPercentage = (int) batteryPct;
		DebugLog.log(1, "gatherBatteryConsumption "+ "batteryTemperature: " + batteryTemperature);
		//TimeStamp of the record
		timeStamp = System.nanoTime() / 1000000;

		// Charging fields are read only when enabled; run skips them in the builder under the same
		// flag, so they stay unset in the message.
		if (mLogChargingState) {
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
			int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
			acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
			DebugLog.log(1, "gatherBatteryConsumption "+ "isCharging, usbCharge, acCharge: " + isCharging +" / "+ usbCharge +" / "+ acCharge);
		}
	}

	@Override
	public void run() {
		Thread.currentThread().setName(this.getClass().getSimpleName());

		BatteryConsumptionMessage batteryMessage = null;
		DataOutputStream dos = null;
		boolean keepRunning = true;

		// File mode only: if opening the file fails, the loop is skipped, and the closing block
		// finds dos null and writes nothing.
		if (socketThread == null) {
			try {
				File file = new File(mBaseDir, "BatteryConsumptionMessage");
				dos = new DataOutputStream(new FileOutputStream(file));
			} catch (IOException e) {
				DebugLog.log(1, "BatteryCaptureThread run " + "IOException while socketThread == null: " + e.getStackTrace().toString());
				e.printStackTrace();
				keepRunning = false;
			}
		}

		while (keepRunning) {

			gatherBatteryConsumption();

			BatteryConsumptionMessage.Builder batteryMessageBuilder = BatteryConsumptionMessage.newBuilder()
				.setAudiovol(vol)
				.setBatteryLevel(batteryPercentage)
				.setMobileon(mobileOn)
				.setTimeStamp(timeStamp)
				.setWifion(wifiOn)
				.setBatteryTemperature(batteryTemperature);

			if (mLogChargingState) {
				batteryMessageBuilder.setIsCharging(isCharging)
					.setAcCharge(acCharge)
					.setUsbCharge(usbCharge);
			}

			batteryMessage = batteryMessageBuilder.build();

			try {
				if (socketThread != null) {
					socketThread.sendMessage(7, batteryMessage);
				} else {
					batteryMessage.writeDelimitedTo(dos);
				}

				// The running condition is checked before and after the wait under the
				// WaitObject's monitor, so a notify on that object ends the wait early and the
				// loop exits without taking another sample inside it.
				synchronized (mWaitObject) {
					keepRunning = mWaitObject.getRunningCond();
					if (keepRunning) {
						mWaitObject.wait(mInterval * 1000L);
						keepRunning = mWaitObject.getRunningCond();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				DebugLog.log(1, "BatteryCaptureThread run " + "IOException while keeprunning: " + e.getStackTrace().toString());
				// A failed send or write does not stop sampling; only the running condition
				// decides.
				keepRunning = mWaitObject.getRunningCond();
			} catch (InterruptedException e) {
				DebugLog.log(1, "BatteryCaptureThread run " + "InterruptedException while keeprunning: " + e.getStackTrace().toString());
				e.printStackTrace();
				keepRunning = false;
			}
		}

		// One last sample after the loop, so the record ends at the moment logging stopped.
		gatherBatteryConsumption();

		BatteryConsumptionMessage.Builder batteryMessageBuilder = BatteryConsumptionMessage.newBuilder()
			.setAudiovol(vol)
			.setBatteryLevel(batteryPercentage)
			.setMobileon(mobileOn)
			.setTimeStamp(timeStamp)
			.setWifion(wifiOn)
			.setBatteryTemperature(batteryTemperature);

		if (mLogChargingState) {
			batteryMessageBuilder.setIsCharging(isCharging)
				.setAcCharge(acCharge)
				.setUsbCharge(usbCharge);
		}

		batteryMessage = batteryMessageBuilder.build();

		try {
			if (socketThread != null) {
				socketThread.sendMessage(7, batteryMessage);
			} else {
				if (dos != null) {
					try {
						batteryMessage.writeDelimitedTo(dos);
					} finally {
						// The stream is closed even if the final write fails.
						dos.close();
					}
				}
			}
		} catch (IOException e) {
			DebugLog.log(1, "BatteryCaptureThread batteryMessage " + "IOException: " + e.getStackTrace().toString());
			e.printStackTrace();
		} finally {
			// The listener is called in every outcome, including a failed final write, so it must
			// be set before the thread starts.
			mMetricsWrittenListener.metricsWritten();
			 DebugLog.log(1, "Battery Called ");
		}
	}
}
