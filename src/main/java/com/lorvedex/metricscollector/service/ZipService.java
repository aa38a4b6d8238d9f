/*
 * Runs as an IntentService: each incoming intent triggers one pass that checks the community data
 * folder under external storage. When that folder holds any bytes, the pass zips it into a freshly
 * cleared zipped folder. The outcome is then recorded as a single length-delimited
 * ZippingServiceMessage in a status file next to the archive. startZipping decides which of three
 * cases applies and calls zipUnsyncedLogs only for the non-empty one. That helper fills the shared
 * fields zipFileName and zippedFolders, which startZipping reads back only after a successful zip.
 */
package com.lorvedex.metricscollector.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import com.lorvedex.metricscollector.interfaces.IZippingListener;
import com.lorvedex.metricscollector.protobuf.ZippingServicePBMessage.ZippingServiceMessage;
import com.lorvedex.metricscollector.utils.FileUtil;
import com.lorvedex.metricscollector.utils.ZipUtility;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ZipService extends IntentService implements IZippingListener {
	/**
	 * Set by zipUnsyncedLogs and read by startZipping right after it; they hold the archive name
	 * of the current pass and the folder list ZipUtility returned, or null when zipping failed.
	 */
	private String zipFileName;
	private ArrayList<String> zippedFolders;
	private String dataPath, zipPath;
	private IZippingListener listener;
	private static String TAG = "ZipService";

	/**
	 * Both constructors build the same two paths from the external storage root, e.g. a root of
	 * /sdcard gives /sdcard/lorvedex/community_data/ and /sdcard/lorvedex/zipped/, and register
	 * the service itself as the zipping listener.
	 */
	public ZipService() {
		super(TAG);
		File extStorageDirectory = Environment.getExternalStorageDirectory();
		dataPath = extStorageDirectory + "/lorvedex/community_data/";
		zipPath = extStorageDirectory + "/lorvedex/zipped/";
		listener = this;
	}

	public ZipService(String name) {
		super(name);
		File extStorageDirectory = Environment.getExternalStorageDirectory();
		dataPath = extStorageDirectory + "/lorvedex/community_data/";
		zipPath = extStorageDirectory + "/lorvedex/zipped/";
		listener = this;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startZipping();
	}

	/**
	 * Synchronized on the service instance, so two passes never interleave their writes to the
	 * shared name and folder fields.
	 */
	private synchronized void startZipping() {

		File dataDir = new File(dataPath);
		ZippingServiceMessage.Builder zippingMessage = ZippingServiceMessage.newBuilder();

		// first case: data of previous sessions is not available
		if (!dataDir.exists()) {
			// Missing folder: all three flags are false, so the status reports no data at all.
			zippingMessage.setDataAvailable(false)
							 .setUpdatedDataAvailable(false)
							 .setSuccessfulZipping(false);
		} else {
			// Check if the data directory is empty
			if (ZipUtility.totDirSize(dataDir) == 0) {
				// Folder exists but totDirSize reports zero bytes: data is flagged available but
				// not updated, and no zip is attempted.
				zippingMessage.setDataAvailable(true)
								 .setUpdatedDataAvailable(false)
								 .setSuccessfulZipping(false);
			} else {
				// Data has not been zipped yet, so we need to start zipping it
				boolean zippingIsDone = zipUnsyncedLogs();
				zippingMessage.setDataAvailable(true)
								 .setUpdatedDataAvailable(true)
								 .setSuccessfulZipping(zippingIsDone);
				// Name and folder list are added only on success, since after a failure
				// zippedFolders is null.
				if (zippingIsDone) {
					zippingMessage.setZipFileName(zipFileName);
					zippingMessage.addAllZippedFolders(zippedFolders);
				}
			}
		}
		ZippingServiceMessage ztmStatusMessage = zippingMessage.build();
						
		// write the outcome of the zipping to a status file in the zip folder
		try {
			File file = new File(zipPath, "ZippingServiceMessage");
			// mkdirs covers the cases where no zip ran and the zipped folder may not exist yet;
			// the status file is overwritten on each pass and holds one delimited message.
			file.getParentFile().mkdirs();
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
			ztmStatusMessage.writeDelimitedTo(dos);
			dos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	private boolean zipUnsyncedLogs() {
		boolean zipOk = false;
		// Reset so a failed run never reports the folder list of an earlier run.
		zippedFolders = null;

		SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
		String format = s.format(new Date());

		File sourceDir = new File(dataPath);
		File zipDir = new File(zipPath);
		if (zipDir.exists()) {
			// The whole zipped folder is deleted first, so only the newest archive, and later the
			// status file, remain in it.
			FileUtil.deleteRecursive(zipDir);
		}
		zipDir.mkdirs();
		// The name is Data_ followed by the current time in the pattern yyyyMMdd_HHmmss_SSS, so
		// passes within the same millisecond would share a name.
		zipFileName = "Data_" + format + ".zip";
		File dest = new File(zipPath, zipFileName);
		try {
			ZipUtility util = new ZipUtility();
			util.setNotIncludeSnapshot(false);
			// Success is judged only by a non-null folder list; an IOException returns false at
			// once.
			zippedFolders = util.zipDirectory(sourceDir, dest, listener);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		if (zippedFolders != null) {
			zipOk = true;
		}
		return zipOk;
	}

	@Override
	public void updateZipBar(int progress) {
		// NOT USED
	}	
}
