package com.lorvedex.metricscollector.asynctasks;

import android.os.AsyncTask;

import com.lorvedex.metricscollector.dataclasses.LogInfo;
import com.lorvedex.metricscollector.dataclasses.Summary;
import com.lorvedex.metricscollector.interfaces.ISingleAppLogsLoadedListener;
import com.lorvedex.metricscollector.interfaces.SummaryReaderListener;
import com.lorvedex.metricscollector.threads.SummaryReaderThread;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class AppLogsLoader {

	/** variable containing the listener */
	private ISingleAppLogsLoadedListener mAppLogsLoadedListener;

	/** package name for the app being assessed */
	private String mPackageName;

	/** base path for user-data */
	private String mBasePath;

	/** container for the logs */
	private ArrayList<LogInfo> mLogs;

	private CountDownLatch summaryFilesToRead;

	/** constructor used to set the logs loaded listener and create the log list */
	public AppLogsLoader(ISingleAppLogsLoadedListener listener) {
		mAppLogsLoadedListener = listener;
		mLogs = new ArrayList<LogInfo>();
	}

	/** assigning the package name */
	public void setPackageName(String packageName) { 
		mPackageName = packageName; 
	} 

	/** assigning the base path */
	public void setBaseDir(String basePath) {
		mBasePath = basePath;
	} 

	/** function used to start the task */
	public void load() {
		new LoadLogListTask().execute();	
	}	

	private class LoadLogListTask extends AsyncTask<Void, Void, Void> implements SummaryReaderListener{

		@Override
		protected Void doInBackground(Void... params) {
			//sets the filePath to the userData and package name folders, which should hold all the logs
			File filePath = new File(mBasePath, mPackageName);
			//lists the entries of the folder
			String[] files = filePath.list();
			// logic to read each and every file
			if (files != null) {
				// creates a counter based on the number of folders inside of the main folder
				summaryFilesToRead = new CountDownLatch(files.length);
				for (String file : files) {
					//gets the path for every single summary file and then reads them
					String dataName = mBasePath + mPackageName + "/" + file + "/";

					String lhbrFileString = mBasePath + mPackageName + "/" + file + "/lhbr";
					File lhbrFile = new File(lhbrFileString);

                    String sentFileString = mBasePath + mPackageName + "/" + file + "/SENT";
                    File sentFile = new File(sentFileString);

					LogInfo log = new LogInfo(file, lhbrFile.exists(), sentFile.exists());

					//creates a new instance of the summary reader thread, then sets the file to be read 											
					SummaryReaderThread readSummaryThread = new SummaryReaderThread(this);
					readSummaryThread.setFileName(dataName);
					readSummaryThread.setLog(log);
					readSummaryThread.start();
				}
				try { // waits until every summary has been read
					summaryFilesToRead.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} 

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			// calls setter to be used by outer class
			mAppLogsLoadedListener.appLogsLoaded(mPackageName, mLogs);
		}

		@Override
		public synchronized void summaryLoaded(LogInfo log, Summary summary) {
			
			log.setSummary(summary);
			//adds them to the ArrayList 
			mLogs.add(log);
			//decrements the summaryFilesToRead
			summaryFilesToRead.countDown();
		}

	}
}
