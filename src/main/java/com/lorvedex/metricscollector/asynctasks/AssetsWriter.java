package com.lorvedex.metricscollector.asynctasks;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.stericson.RootTools.RootTools;
import com.lorvedex.metricscollector.interfaces.IAssetsWrittenListener;
import com.lorvedex.metricscollector.utils.FileUtil;
import com.lorvedex.metricscollector.utils.ZipUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsWriter {

	private Context mContext;
	private IAssetsWrittenListener mAssetsWrittenListener;
	private boolean deleteOldLogs;
    private boolean AppAlreadyInstalled;

	public AssetsWriter(IAssetsWrittenListener assetsWrittenListener) {
		mAssetsWrittenListener = assetsWrittenListener;
	}

	public void setContext(Context context) {
		mContext = context;
	}
	public void setDeleteOldLogs(boolean deleteOldLogs) {
		this.deleteOldLogs = deleteOldLogs;
	}

    public void setAppAlreadyInstalled(boolean appAlreadyInstalled) {
        this.AppAlreadyInstalled = appAlreadyInstalled;
    }

	public void write() {
		new WriteAssetsTask().execute();
	}

	private class WriteAssetsTask extends AsyncTask<Void, Void, Void> {
		private static final String DAEMONS_ZIP = "daemons.zip";
		private static final String SAMPLEZIP = "sample.zip";
		private static final String DASHZIP = "dash.zip";
		private boolean root;
		String sdLauncherPath = "/sdcard/lorvedex/";
		String samplePath = "/sdcard/lorvedex/community_data/";
		String dashPath = "/sdcard/lorvedex/dashboard/";
		String zipPath = "/sdcard/lorvedex/community_data/sample.zip";
		String dashZipPath = "/sdcard/lorvedex/dashboard/dash.zip";

		@Override
		protected Void doInBackground(Void... arg0) {
			root = runRootChecks();

			if(deleteOldLogs) {
				FileUtil.deleteFolder("/sdcard/lorvedex/community_data/");
			}

			AssetManager assetManager = mContext.getAssets();

			try {
				assetManager.list("daemon");
			}
			catch (IOException e) {
				Log.e("tag", "Failed to get Proto file list.", e);
			}
			try {
				copyFromAssets(sdLauncherPath, DAEMONS_ZIP);
				if(!AppAlreadyInstalled) {
					// sample and dashboard data are only extracted on the first install
					makeDirAndMarkAsNoMedia(samplePath);
					makeDirAndMarkAsNoMedia(dashPath);
					copyFromAssets(samplePath,SAMPLEZIP);
					copyFromAssets(dashPath,DASHZIP);
					File zipSource = new File(zipPath);
					File zipDirectory =  new File(samplePath);
					ZipUtility zipUtility = new ZipUtility();
					zipUtility.unzip(zipSource, zipDirectory);
					File zipSourceDash = new File(dashZipPath);
					File zipDirectoryDash =  new File(dashPath);
					ZipUtility zipUtilityDash = new ZipUtility();
					zipUtilityDash.unzip(zipSourceDash, zipDirectoryDash);
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			File zipToDel = new File(zipPath);
			File zipToDelDash = new File(dashZipPath);
			if (zipToDel.exists()) {
				zipToDel.delete();
			}
			if (zipToDelDash.exists()) {
				zipToDelDash.delete();
			}
			return null;
		}

		private void copyFromAssets(String pathCopyTo, String fileName)
				throws IOException {
			InputStream in = mContext.getAssets().open(fileName);
			File newPath = new File(pathCopyTo);
			File fileToWrite = new File(pathCopyTo,fileName);
			newPath.mkdirs();
			OutputStream out = new FileOutputStream(fileToWrite);
			copyFile(in, out);
			in.close();
			out.flush();
			out.close();
		}

		private void copyFile(InputStream in, OutputStream out)
				throws IOException {
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}

		private boolean runRootChecks() {
			boolean root = false;
			if (RootTools.isRootAvailable()) {
				root = RootTools.isAccessGiven();
			}
			return root;
		}

		@Override
		protected void onPostExecute(Void param) {
			if (mAssetsWrittenListener!=null)
				mAssetsWrittenListener.assetsWritten(root);
		}

		private void makeDirAndMarkAsNoMedia(String path) {
			File f = new File(path);
			f.mkdirs();
			FileUtil.hideFolderAsMedia(path);
		}
	}

}
