/*
 * Loads a saved recording summary on a background thread and hands it to a listener. run() checks
 * that the directory given to setFileName holds a non-empty SummaryMessage file, parses the file
 * into fields, copies them into a Summary and calls summaryLoaded with the LogInfo passed to
 * setLog. The listener is called whether or not a file was read. A missing or unreadable file
 * therefore yields a Summary built from the constructor's defaults, with -1 for the chart start
 * timestamp and zero for the numbers.
 */
package com.lorvedex.metricscollector.threads;

import com.lorvedex.metricscollector.dataclasses.LogInfo;
import com.lorvedex.metricscollector.dataclasses.Summary;
import com.lorvedex.metricscollector.interfaces.SummaryReaderListener;
import com.lorvedex.metricscollector.protobuf.SummaryPBMessage;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SummaryReaderThread extends Thread{
	
	private int sFPSmedian;
	private int sFPSMedDev;
	private double percAboveMedian;
	private double percBelowMedian;
	private double percOnMedian;
	private int sGbPerfScore;
	private int sGbBatScore;
	private long sTimePlayed;
	private int firstBatReading;
	private int lastBatReading;
	private float sCPUUsageMedian;
	private int sMemUsageMedian;
	private float sGPUUsageMedian;
	private long versionCode;
	private String filePath;
	private String dataSetName;
	private int userID;
	private SummaryReaderListener summaryListener;
	private LogInfo mLog;
	private float batRating;
	private float perfRating;
	private double devFpsPercentage;
	/**
	 * Holds -1 until a message that carries a chart start timestamp is read.
	 */
	private long minAbsTSCharts;
	
	public SummaryReaderThread(SummaryReaderListener listener){
		summaryListener = listener;
		minAbsTSCharts = -1;
		sFPSmedian = 0;
		sFPSMedDev = 0;
		percAboveMedian = 0;
		percBelowMedian = 0;
		percOnMedian = 0;
		sGbPerfScore = 0;
		sTimePlayed = 0;
		firstBatReading = 0;
		lastBatReading = 0;
		sCPUUsageMedian = 0;
		sMemUsageMedian = 0;
		sGPUUsageMedian = 0;
		versionCode = 0;
	}
	
	public void setFileName(String fileName){
		filePath = fileName;
	}
	
	@Override
	public void run() {
		Thread.currentThread().setName(this.getClass().getSimpleName());
		if(summaryFileExists(filePath)){
			readSummary(filePath);
		}
		Summary summary = new Summary();
		summary.setFpsMedian(sFPSmedian);
		summary.setFpsMedDev(sFPSMedDev);
		summary.setPercAboveMedian(percAboveMedian);
		summary.setPercBelowMedian(percBelowMedian);
		summary.setPercOnMedian(percOnMedian);
		summary.setPerfScore(sGbPerfScore);
		summary.setGbBatScore(sGbBatScore);
		summary.setTimePlayed(sTimePlayed);
		summary.setFirstBatReading(firstBatReading);
		summary.setLastBatReading(lastBatReading);
		summary.setCpuUsageMedian(sCPUUsageMedian);
		summary.setGpuUsageMedian(sGPUUsageMedian);
		summary.setMemUsageMedian(sMemUsageMedian);
		summary.setMinAbsTSCharts(minAbsTSCharts);
		summary.setDataSetName(dataSetName);
		summary.setUserID(userID);
		summary.setBatRating(batRating);
		summary.setDevFpsPercentage(devFpsPercentage);
		summary.setPerfRating(perfRating);
		summary.setVersionCode(versionCode);
		// Called on this background thread, not on the thread that started it.
		summaryListener.summaryLoaded(mLog, summary);
	}
	
	/**
	 * True only when the file exists and holds at least one byte, so an empty file counts as
	 * absent.
	 */
	public static final boolean summaryFileExists(String path){
		String fullPath = path + "/" + "SummaryMessage";
		File file = new File(fullPath);
		return (file.exists() && (file.length()>0));
	}
	
	/**
	 * Reads length-delimited messages until no bytes remain. Each message overwrites the fields,
	 * so the last one wins. The exceptions are startingTSCharts and versionCode, which change only
	 * when present and otherwise keep earlier values. Returns true if at least one message was
	 * parsed. Errors are printed and leave the fields as they were last set.
	 */
	public boolean readSummary(String filePath) {
		String fullPath = filePath + "/" + "SummaryMessage";
		
		boolean res = false;
		SummaryPBMessage.SummaryMessage message = null;
		try {
			FileInputStream fos = new FileInputStream(fullPath);
			DataInputStream dos = new DataInputStream(fos);
			try {
			// available() is checked before each parse because parseDelimitedFrom returns null at
			// end of stream, and the getters below would then be called on null.
			while(dos.available()!=0) {
				message = SummaryPBMessage.SummaryMessage
				        .parseDelimitedFrom(dos);
				
				sGbPerfScore = message.getGbPerfScore();
				sGbBatScore = message.getGbBatScore();
				sTimePlayed = message.getTimePlayed();
				firstBatReading = message.getFirstBatReading();
				lastBatReading = message.getLastBatReading();
				
				sCPUUsageMedian = message.getMedianCPUUsage();
				sGPUUsageMedian = message.getMedianGPUUsage();
				sMemUsageMedian = message.getMedianMemUsage();
				
				sFPSmedian = message.getMedianFPS();
				sFPSMedDev = message.getMedDevFPS();
				percAboveMedian = message.getPercAboveMedFPS();
				percBelowMedian = message.getPercBelowMedFPS();
				percOnMedian = message.getPercOnMedFPS();
				
				userID = message.getUserID();
				dataSetName = message.getDataset();
				perfRating = message.getGbPerfRating();
				batRating = message.getGbBatRating();
				devFpsPercentage = message.getDevFpsPercentage();
				if(message.hasStartingTSCharts()){
					minAbsTSCharts = message.getStartingTSCharts();
				}
                if(message.hasVersionCode()){
                    versionCode = message.getVersionCode();
                }
				res = true;
			}
			} finally {
				dos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}

	public void setLog(LogInfo log) {
		mLog = log;
	}
}
