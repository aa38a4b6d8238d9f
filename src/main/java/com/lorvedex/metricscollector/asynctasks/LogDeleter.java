package com.lorvedex.metricscollector.asynctasks;

import android.os.AsyncTask;

import com.lorvedex.metricscollector.interfaces.ILogsDeletedListener;
import com.lorvedex.metricscollector.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LogDeleter {
	
	private List<ILogsDeletedListener> mListeners;
	private File mBaseDir;
	private ArrayList<String> mSelectedLogs;
	private String mPackageName;
	private boolean mIsMetricsLog;

	public LogDeleter(){
		mListeners = new ArrayList<ILogsDeletedListener>();
	}
	
	public void addListener(ILogsDeletedListener listener){
		mListeners.add(listener);		
	}
	
	public void setBaseDir(File baseDir){
		mBaseDir = baseDir;
	}
	
	public void setIsMetricsLog(boolean isMetricsLog){
		mIsMetricsLog = isMetricsLog;
	}
	
	public void setSelectedLogs(ArrayList<String> selectedLogs){
		mSelectedLogs = selectedLogs;
	}
	
	public void delete(){
		new DeleteTask().execute();
	}

	public void setPackageName(String pkg) {
		mPackageName = pkg;
	}
	
	private class DeleteTask extends AsyncTask<Void, Void, Void>{
		
		@Override
		protected Void doInBackground(final Void...avoid){

			if(mBaseDir != null && mSelectedLogs != null){
				
				for(String selectedLog : mSelectedLogs){
									
					FileUtil.deleteFolder(mBaseDir.getAbsolutePath() + "/" + selectedLog);
				}	
			}				
			return null;
		}
		
		@Override
        protected void onPostExecute(final Void unused) {   			
			
			for(ILogsDeletedListener listener : mListeners){
				if(mIsMetricsLog){
					File logDir = FileUtil.getLogDir(mPackageName);				
					final boolean hasGameLogs = logDir.list().length > 0;	
					listener.logsDeleted(mPackageName, hasGameLogs);
				}else{
					listener.dashItemsDeleted();
				}
			}	
        }
		
	}
}
