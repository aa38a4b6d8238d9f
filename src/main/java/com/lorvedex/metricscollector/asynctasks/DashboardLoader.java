package com.lorvedex.metricscollector.asynctasks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.lorvedex.metricscollector.dataclasses.App;
import com.lorvedex.metricscollector.interfaces.IDashboardLoadedListener;
import com.lorvedex.metricscollector.protobuf.DashboardItemPBMessage;
import com.lorvedex.metricscollector.utils.FileUtil;
import com.lorvedex.metricscollector.utils.GenUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class DashboardLoader {

	private Context mContext;
	private IDashboardLoadedListener mDashLoadedListener;
	private HashMap<String, App> mMapApps;

	public DashboardLoader(IDashboardLoadedListener dashLoadedListener) {
		mDashLoadedListener = dashLoadedListener;
		mMapApps = new HashMap<String, App>();
	}

	public void setContext(Context ctx) {
		mContext = ctx;
	}

	public void load() {
		new ReadDashboardTask().execute();
	}

	private class ReadDashboardTask extends AsyncTask<Void, Void, Void> {

		private boolean mAppInstalled;

		/**
		 * Perform a Background task. Don't update the UI thread in this method,
		 * when it is complete call the onPostExecute callback method (Which
		 * runs on the UI thread)
		 */
		@Override
		protected Void doInBackground(Void... avoid) {

			// Get a list of sub folders on the sd card
			File sDir = new File("/sdcard//lorvedex/dashboard/");
			String dirs[] = sDir.list(FileUtil.hideNoMediaFolder);
			if(dirs == null){
				return null;
			}
			
			
			// Hide the dashboard folder from media scanners
			FileUtil.hideFolderAsMedia("/sdcard//lorvedex/dashboard/");

			PackageManager manager = mContext.getPackageManager();
			// FOr each folder parse the dash.msg file for information
			for (String pkg : dirs) {
				getAppInfo(manager, pkg);
			}

			return null;
		}

		private void getAppInfo(PackageManager manager, String pkg) {
			String fileName = "/sdcard//lorvedex/dashboard/" + pkg + "/dash.msg";
			File dashItem = new File(fileName);
			DashboardItemPBMessage.DashboardItemMessage dashboardMsg = null;
			try {
				dashboardMsg = DashboardItemPBMessage.DashboardItemMessage.parseFrom(new DataInputStream(
						new FileInputStream(dashItem)));
			} catch (FileNotFoundException e) {

			} catch (IOException e) {

			}

			if (dashboardMsg != null) {
				App thisApp = new App();
				thisApp.setTitle(dashboardMsg.getAppName());
				thisApp.setPackageName(dashboardMsg.getPackageName());
				thisApp.setVersion(dashboardMsg.getAppVersion());
				mAppInstalled = false;
				File dirDef = new File("/sdcard//lorvedex/community_data/", thisApp.getPackageName());
				final boolean appHasData = GenUtils.appHasData(dirDef,
						dashboardMsg.getPackageName());
				thisApp.setDataPresent(appHasData);
				mAppInstalled = GenUtils.appInstalled(mContext,
						thisApp.getPackageName());
				thisApp.setInstalled(mAppInstalled);

				if (dashboardMsg.hasAppgenre()) {
					thisApp.setGenre(dashboardMsg.getAppgenre());
					thisApp.setGenrePresent(true);
				} else {
					thisApp.setGenrePresent(false);
				}

				if (appHasData || mAppInstalled) {
					mMapApps.put(thisApp.getPackageName(), thisApp);
				}else{
					FileUtil.deleteFolder("/sdcard//lorvedex/dashboard//" + pkg);
				}
			}
		}

		/**
		 * Can access the UI thread in this method here you can do stuff like
		 * update progress dialogs/bars, display dialog boxes Called after
		 * doInBackground method completes.
		 */
		@Override
		protected void onPostExecute(Void unused) {
			mDashLoadedListener.dashLoaded(mMapApps);
			mMapApps = null;
		}
	}

}
