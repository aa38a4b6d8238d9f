package com.lorvedex.metricscollector.threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lorvedex.metricscollector.protobuf.DiscoveryPBMessage;

import debug.logging.DebugLog;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This thread writes data about the device to the daemon output stream.
 * 
 * 
 */
public class DeviceInfoThread extends Thread {

	/** The data output stream for the thread to deliver the data to the daemon. */
	private DataOutputStream dataOutputStream;

	/** The context of the parent thread. */
	private Context mContext;

	/**
	 * Sets the context.
	 * 
	 * @param context
	 *            the new Context
	 */
	public void setmContext(Context context) {
		this.mContext = context;
	}

	/**
	 * Sets the data output stream.
	 * 
	 * @param dataOut
	 *            the new data output stream
	 */
	public void setDataOutputStream(DataOutputStream dataOut) {
		this.dataOutputStream = dataOut;
	}

	public void run() {
		Thread.currentThread().setName(this.getClass().getSimpleName());
		// Without a stream nothing is written.
		if (dataOutputStream != null) {
			writeDeviceDetails(dataOutputStream);
		}
	}

	/**
	 * Write device details to the daemon.
	 * 
	 * @param dataOut
	 *            the stream to the daemon
	 */
	private void writeDeviceDetails(DataOutputStream dataOut) {
		int refreshrate = 0, sc_height = 0, sc_width = 0;
				
		// writing device details
		DisplayMetrics metrics = new DisplayMetrics();
		
		// The float refresh rate is truncated, e.g. 59.9 becomes 59.
		refreshrate = (int) ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRefreshRate();
		((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getMetrics(metrics);
		sc_height = metrics.heightPixels;
		sc_width = metrics.widthPixels;
		
		// Mode 0 is MODE_PRIVATE. Each GPU value stays null if it was never stored.
		SharedPreferences gpuInfo = mContext.getSharedPreferences("GPUinfo", 0);
		String mVendor = gpuInfo.getString("VENDOR", null);
		String mRenderer = gpuInfo.getString("RENDERER", null);
		String gpuVersion = gpuInfo.getString("VERSION", null);
		String gpuExtensions = gpuInfo.getString("EXTENSIONS", null);

		DebugLog.log(1, "writeDeviceDetails ht,wt,refreshRate,mVendor,mRenderer,gpuVersion,gpuExtensions: "
				+ sc_height + " / " + sc_width + " / " + " / " + refreshrate + " / " + mVendor
				+ " / " + mRenderer + " / " + gpuVersion + " / " + gpuExtensions);

		// False when the flag was never stored.
		boolean sysfsStandard = gpuInfo.getBoolean("SAMSUNGSTDSYSFS", false);
		DiscoveryPBMessage.DiscoveryMessage.Builder myMSG = DiscoveryPBMessage.DiscoveryMessage.newBuilder();

		myMSG.setScheight(sc_height);
		myMSG.setScwidth(sc_width);
		myMSG.setRefreshrate(refreshrate);
		myMSG.setVerRel(Build.VERSION.RELEASE);
		myMSG.setVerInc(Build.VERSION.INCREMENTAL);
		myMSG.setVerSdk(Build.VERSION.SDK_INT);
		myMSG.setBoard(Build.BOARD);
		myMSG.setManufacturer(Build.MANUFACTURER);
		myMSG.setModel(Build.MODEL);
		myMSG.setBrand(Build.BRAND);
		myMSG.setDevice(Build.DEVICE);
		myMSG.setSerial(Build.SERIAL);
		myMSG.setFingerprint(Build.FINGERPRINT);
		myMSG.setBuildhost(Build.HOST);
		myMSG.setHardware(Build.HARDWARE);
		myMSG.setBuildid(Build.ID);
		// Only the vendor is checked. Renderer, extensions and version are set together with it.
		if (mVendor != null) {
			myMSG.setGpurenderer(mRenderer);
			myMSG.setGpuextensions(gpuExtensions);
			myMSG.setGpuversion(gpuVersion);
			myMSG.setGpuvendor(mVendor);
		}
		DiscoveryPBMessage.DiscoveryMessage mMsg = myMSG.build();
		try {
			// Order on the stream: the length-delimited discovery message, one boolean, then int
			// 4. The reader must follow the same order.
			mMsg.writeDelimitedTo(dataOut);

			dataOut.writeBoolean(sysfsStandard);

			dataOut.writeInt(4);
		} catch (IOException e) {
			DebugLog.log(1, "writeDeviceDetails IOException: " + e.getStackTrace().toString());
			e.printStackTrace();
		}

	}
}
