package com.lorvedex.metricscollector.asynctasks;

import android.os.AsyncTask;

import com.lorvedex.metricscollector.interfaces.IGenreWrittenListener;
import com.lorvedex.metricscollector.protobuf.DashboardItemPBMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class GenreWriter{
	
	private String mPackageName;
	private IGenreWrittenListener mListener;
	private String mGenre;

	public GenreWriter(IGenreWrittenListener listener) {
		mListener = listener;
	}
	
	public void setPackageName(String packageName){
		mPackageName = packageName;
	}
	
	public void setGenre(String genre){
		mGenre = genre;
	}
	
	public void write(){
		new WriteAppDetailsTask().execute();
	}
	
	private class WriteAppDetailsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			String fileName = "/sdcard//lorvedex/dashboard/" + mPackageName + "/dash.msg";
			File dashItem = new File(fileName);
			try {
				DashboardItemPBMessage.DashboardItemMessage dashboardMsg = DashboardItemPBMessage.DashboardItemMessage.parseFrom(new DataInputStream(
						new FileInputStream(dashItem)));
				
				DataOutputStream dos;
				
				dos = new DataOutputStream(new FileOutputStream(dashItem));
				DashboardItemPBMessage.DashboardItemMessage msg =  DashboardItemPBMessage.DashboardItemMessage.newBuilder()
	    				.setAppName(dashboardMsg.getAppName())
	    				.setPackageName(dashboardMsg.getPackageName())
	    				.setAppVersion(dashboardMsg.getAppVersion())
	    				.setAppgenre(mGenre)
	    				.build();
				msg.writeTo(dos);
			} catch (IOException e) {
				
			}
			return null;
		}

		/**
		 * Can access the UI thread in this method here you can do stuff like update progress dialogs/bars, display dialog boxes
		 * Called after doInBackground method completes.
		 */
		@Override
		protected void onPostExecute(Void unused) {
			
			mListener.genreWritten(mPackageName);
		}
	}
	
}
