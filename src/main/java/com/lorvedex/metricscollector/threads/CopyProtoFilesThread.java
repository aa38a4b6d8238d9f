package com.lorvedex.metricscollector.threads;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies every asset under ProtoFiles into mProtoPath, overwriting files of the same name. If one
 * file fails, it is logged and the others are still copied.
 */
public class CopyProtoFilesThread extends Thread {

	private Context mContext;
	// Directory to copy Proto files
	private String mProtoPath;

	public CopyProtoFilesThread(String mProtoPath, Context mContext) {

		this.mContext = mContext;
		this.mProtoPath = mProtoPath;
	}

	@Override
	public void run() {
		AssetManager assetManager = mContext.getAssets();
		String[] files = null;
		try {
			files = assetManager.list("ProtoFiles");
		} catch (IOException e) {
			Log.e("tag", "Failed to get Proto file list.", e);
		}
		for (String filename : files) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = assetManager.open("ProtoFiles/" + filename);
				File outFile = new File(mProtoPath, filename);
				out = new FileOutputStream(outFile);
				copyFile(in, out);
				in.close();
				out.flush();
				out.close();
			} catch (IOException e) {
				Log.e("tag", "Failed to copy Proto file: " + filename, e);
			} finally {
				try {
					if (in != null) in.close();
				} catch (IOException ignored) {
				}
				try {
					if (out != null) out.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * Copies in 1 KB chunks until end of stream and leaves both streams open.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}
