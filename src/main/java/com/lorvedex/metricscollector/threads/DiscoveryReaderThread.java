package com.lorvedex.metricscollector.threads;

import com.lorvedex.metricscollector.dataclasses.Discovery;
import com.lorvedex.metricscollector.interfaces.DiscoveryReaderListener;
import com.lorvedex.metricscollector.protobuf.DiscoveryPBMessage;

import debug.logging.DebugLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This thread reads the discovery message file and populates the discovery
 * object.
 */
public class DiscoveryReaderThread extends Thread {

	/** The discovery listener. */
	private DiscoveryReaderListener discoveryListener;

	/** The discovery data. */
	private Discovery discoveryData;

	/** The file path. */
	private String filePath;

	/**
	 * Instantiates a new discovery reader thread.
	 * 
	 * @param discoveryListener
	 *            the discovery listener
	 */
	public DiscoveryReaderThread(DiscoveryReaderListener discoveryListener) {
		this.discoveryListener = discoveryListener;
		discoveryData = new Discovery();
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

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		Thread.currentThread().setName(this.getClass().getSimpleName());
		// The listener is always called, with an untouched Discovery object when the file is
		// missing or empty.
		if (discoveryFileExists(filePath)) {
			readDiscoveryMessage();
		}
		discoveryListener.discoveryLoaded(discoveryData);
	}

	/**
	 * Check if the file specified by the path exists and it has data.
	 * 
	 * @param filePath
	 *            the directory of the discovery message file
	 */
	public static final boolean discoveryFileExists(String filePath) {
		// Looks for a file named DiscoveryMessage inside the given directory. An empty file counts
		// as missing.
		String discoveryMsgFile = filePath + "/DiscoveryMessage";
		File discoveryMsg = new File(discoveryMsgFile);
		if (discoveryMsg.exists() && discoveryMsg.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Parse the Discovery Message and fill in the discoveryInfo object with
	 * data.
	 */
	private void readDiscoveryMessage() {
		String filePathAndName = filePath + "/DiscoveryMessage";
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePathAndName);
			DataInputStream dis = new DataInputStream(fis);
			// Reads length-delimited messages until no bytes remain. A field present in a later
			// message overwrites the earlier value.
			while (dis.available() != 0) {
				DiscoveryPBMessage.DiscoveryMessage discoveryMessage = DiscoveryPBMessage.DiscoveryMessage.parseDelimitedFrom(dis);
				DebugLog.log(1, "readDiscoveryMessage getAppname, getApppackagename, getAppversion, getGpurenderer, getGpuvendor: "
						+ discoveryMessage.getAppname()
						+ " / "
						+ " / "
						+ discoveryMessage.getAppname()
						+ " / "
						+ discoveryMessage.getApppackagename()
						+ " / "
						+ discoveryMessage.getAppversion()
						+ " / " + discoveryMessage.getGpurenderer() + " / " + discoveryMessage.getGpuvendor());
				// The has-checks keep earlier values when a later message leaves a field out.
				if (discoveryMessage.hasAppname()) {
					discoveryData.setAppName(discoveryMessage.getAppname());
				}
				if (discoveryMessage.hasApppackagename()) {
					discoveryData.setAppPackageName(discoveryMessage.getApppackagename());
				}
				if (discoveryMessage.hasAppversion()) {
					discoveryData.setAppVersion(discoveryMessage.getAppversion());
				}
				if (discoveryMessage.hasGpurenderer()) {
					discoveryData.setGpuRenderer(discoveryMessage.getGpurenderer());
				}
				if (discoveryMessage.hasGpuvendor()) {
					discoveryData.setGpuVendor(discoveryMessage.getGpuvendor());
				}
			}
			dis.close();
		} catch (FileNotFoundException e1) {
			DebugLog.log(1, "FileNotFoundException: " + e1.getStackTrace().toString());
			e1.printStackTrace();
		} catch (IOException e) {
			DebugLog.log(1, "IOException: " + e.getStackTrace().toString());
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
	}
}
