package com.lorvedex.metricscollector.asynctasks;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.lorvedex.metricscollector.interfaces.IAppsWrittenListener;
import com.lorvedex.metricscollector.protobuf.DashboardItemPBMessage;
import com.lorvedex.metricscollector.utils.FileUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class DashboardWriter{
	
	private List<String> mApps;
	private Context mContext;
	private IAppsWrittenListener mAppsWrittenListener;

	public DashboardWriter(IAppsWrittenListener listener) {
		mAppsWrittenListener = listener;
	}
	
	public void setContext(Context ctx){
		mContext = ctx;
	}
	
	public void setApps(List<String> apps){
		mApps = apps;
	}
	
	public void write(){
		new WriteAppDetailsTask().execute();
	}
	
	private class WriteAppDetailsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {


			PackageManager pm = mContext.getPackageManager(); 
    		boolean appInstalled;
    		
			for (String packageName : mApps) {
				
				appInstalled = true;
				
				try {
					pm.getPackageInfo(packageName, 0);
				} catch (PackageManager.NameNotFoundException e) {
					appInstalled = false;
				}
				
				if (appInstalled) {
				
					try {
						Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
						
						Drawable icon = null;
						if (launchIntent != null){
							
							icon = pm.getActivityIcon(launchIntent);
							
						}
						String appDir = "/sdcard//lorvedex/dashboard/" + packageName;
		
						File datadir = new File(appDir);
						datadir.mkdirs();
						
						FileUtil.hideFolderAsMedia("/sdcard//lorvedex/dashboard/");
						File dashItem = new File(appDir, "dash.msg");
						// try to write

						if (icon != null){
							
			    			FileUtil.drawableToBitmap(new File(appDir), icon);
							
						}
						PackageInfo pi;
						// we go through all packages listed
			    		pi = pm.getPackageInfo(packageName, 0);
						ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
		
			    		DataOutputStream dos;
						try {
							dos = new DataOutputStream(new FileOutputStream(dashItem));
			    		
							String version = pi.versionName;
							if (version == null){
								version = "Not Found";								
							}
							DashboardItemPBMessage.DashboardItemMessage msg =  DashboardItemPBMessage.DashboardItemMessage.newBuilder()
			    				.setAppName(ai.loadLabel(pm).toString())
			    				.setPackageName(packageName)
			    				.setAppVersion(version)
			    				.build();
							msg.writeTo(dos);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
					} catch (PackageManager.NameNotFoundException e1) {
						Log.e("ERROR", "Unable to find icon for package '" + packageName);
					}
							
				}				
			}
			
			return null;
		}

		/**
		 * Can access the UI thread in this method here you can do stuff like update progress dialogs/bars, display dialog boxes
		 * Called after doInBackground method completes.
		 */
		@Override
		protected void onPostExecute(Void unused) {
			
			mAppsWrittenListener.appsWritten();
		}
	}
	
}
