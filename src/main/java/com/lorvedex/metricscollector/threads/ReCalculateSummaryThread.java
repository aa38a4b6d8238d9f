/*
 * Rebuilds a log's summary. A SummaryReaderThread loads the existing summary, and summaryLoaded
 * copies its user ID, dataset name and version code. Meanwhile run() blocks on a latch, then
 * deletes the old "SummaryMessage" file in the log path and starts a SummaryWriterThread with
 * those values plus the package name and log folder. The setters must be called before start(),
 * and the writer reports through the given listener.
 */
package com.lorvedex.metricscollector.threads;

import android.content.Context;

import com.lorvedex.metricscollector.dataclasses.LogInfo;
import com.lorvedex.metricscollector.dataclasses.Summary;
import com.lorvedex.metricscollector.interfaces.SummaryReaderListener;
import com.lorvedex.metricscollector.interfaces.SummaryWriterListener;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class ReCalculateSummaryThread extends Thread implements SummaryReaderListener
{
	private SummaryWriterListener writerListener;
	
	private CountDownLatch readerCountDownLatch;
	
	private Context context;
	
	private String logPath;
	private String packageName;
	private String logFolder;
	
	private int userID;
	private String datasetName;
	private long versionCode;
	
	public ReCalculateSummaryThread(Context context, SummaryWriterListener listener){
		this.writerListener = listener;
		this.context = context;
	}
	public void run(){
		Thread.currentThread().setName(this.getClass().getSimpleName());
		// Created before the reader starts, so summaryLoaded never counts down a null latch; run()
		// blocks until summaryLoaded is called.
		readerCountDownLatch = new CountDownLatch(1);
		
		SummaryReaderThread srt = new SummaryReaderThread(this);
		srt.setFileName(logPath);
		srt.start();
		
		try {
			readerCountDownLatch.await();
		} catch (InterruptedException e) {
			// On interrupt, the writer still runs, with whatever the summary fields hold, possibly
			// 0 or null.
			e.printStackTrace();
		}
		
		//Remove the old Summary Message file from the folder
		File oldSummaryMessage = new File(logPath, "SummaryMessage");
		oldSummaryMessage.delete();
		
		SummaryWriterThread swt = new SummaryWriterThread(writerListener, context);
		swt.setPackageName(packageName);
		swt.setLogName(logFolder);
		swt.setUserId(userID);
		swt.setDataSetName(datasetName);
		swt.setVersionCode(versionCode);
		
		swt.start();
	}
	
	public void setLogPath(String path){
		logPath = path;
	}
	
	public void setPackageName(String packageName){
		this.packageName = packageName;
	}
	
	public void setLogFolder(String folder){
		logFolder = folder;
	}
	@Override
	public void summaryLoaded(LogInfo inLogInfo, Summary summary) {
		// Runs on the reader thread; countDown after the assignments makes these values visible to
		// run() once await returns.
		userID = summary.getUserID();
		datasetName = summary.getDataSetName();
		versionCode = summary.getVersionCode();
		
		readerCountDownLatch.countDown();
	}

}
