/*
 * Computes a package's overall performance and battery ratings from all of its recorded logs. run
 * visits each subfolder of the package's log directory that holds a non-empty SummaryMessage,
 * starts either a recalculation thread or a reader thread for it, and blocks on a fresh latch
 * until this object's own callback stores that log's summary values in shared fields. Each log
 * that qualifies adds to a list, and the lists are reduced to geometric means that are reported
 * once to the listener.
 */
package com.lorvedex.metricscollector.threads;

import android.content.Context;

import com.lorvedex.metricscollector.dataclasses.LogInfo;
import com.lorvedex.metricscollector.dataclasses.Summary;
import com.lorvedex.metricscollector.interfaces.IScoreLoadedListener;
import com.lorvedex.metricscollector.interfaces.SummaryReaderListener;
import com.lorvedex.metricscollector.interfaces.SummaryWriterListener;
import com.lorvedex.metricscollector.utils.FileUtil;
import com.lorvedex.metricscollector.utils.ServerResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class GBScoreLoader extends Thread implements SummaryReaderListener, SummaryWriterListener
{  
	private String mPackageName;
	private IScoreLoadedListener mScoreLoadedListener;

	private SummaryReaderListener readerListener;
	private SummaryWriterListener writerListener;
	
	/**
	 * Written by the callback thread before it counts down, and read by run after await, which
	 * makes the writes visible to run.
	 */
	private long mTimePlayed;
	private int mBatScore;
	private float gbPerfRating;
	
	private CountDownLatch gbScoreCountDownLatch;
	private CountDownLatch gbScoreReadCountDownLatch;
	
	private boolean recalculateSummaryMessage;
	
	private Context mContext;

	public GBScoreLoader(Context context, IScoreLoadedListener scoreLoadedListener) {
		mScoreLoadedListener = scoreLoadedListener;
		readerListener = this;
		writerListener = this;
		recalculateSummaryMessage = false;
		mContext = context;
	}

	public void setRecalculate(boolean recalculate)
	{
		recalculateSummaryMessage = recalculate;
	}
	
	public void setPackageName(String packageName)
	{
		mPackageName = packageName;
	}
	
	@Override
	public void run() { 
		Thread.currentThread().setName(this.getClass().getSimpleName());
		ArrayList<Float> perfRatings = new ArrayList();
		ArrayList<Float> batRatings = new ArrayList();
		
		File dirPath = FileUtil.getLogDir(mPackageName);
		double geometricMeanPerfRating = 0;
		double geometricMeanBatRating = 0;
		
		if(dirPath != null)
		{
			String[] list = dirPath.list();
			if(list != null)
			{
				for (String currDir : list) {
					// The folders are handled one at a time: the next thread is not started until
					// the current latch is released.
					String currentLogDir = dirPath+"/"+currDir+"/";
					File summaryMessage = new File(currentLogDir, "SummaryMessage");
					
					boolean fileExists = summaryMessage.exists() && summaryMessage.length() > 0;
					if(fileExists)
					{
						if(recalculateSummaryMessage)
						{
			    			gbScoreCountDownLatch = new CountDownLatch(1);
			    	    	ReCalculateSummaryThread recalculateSummaryThread = new ReCalculateSummaryThread(mContext, writerListener);
			    	    	recalculateSummaryThread.setLogPath(currentLogDir);
			    	    	recalculateSummaryThread.setPackageName(mPackageName);
			    	    	recalculateSummaryThread.setLogFolder(currDir);
			    	    	recalculateSummaryThread.start();
			    	    	try {
			    				gbScoreCountDownLatch.await();
			    			} catch (InterruptedException e) {
			    				e.printStackTrace();
			    			}
						}else
						{
							gbScoreReadCountDownLatch = new CountDownLatch(1);
		    				SummaryReaderThread summaryReader = new SummaryReaderThread(readerListener);
		    				summaryReader.setFileName(currentLogDir);
					       	summaryReader.start();
					       	try {
								gbScoreReadCountDownLatch.await();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
			       	
			       	
			        	// The time played is divided by 60 into minutes; a log needs at least 2
			        	// minutes and a positive rating to count for performance, and at least 14
			        	// minutes and a battery score other than -1 to count for battery.
			        	long durationMinutes = mTimePlayed/60;
				       	if(durationMinutes >= 2 && gbPerfRating > 0)
				       	{
				       		perfRatings.add(gbPerfRating);
				       	}
				       	
				       	if(durationMinutes >= 14 && mBatScore != -1)
				       	{
				       		// A zero score becomes 0.01 so that it does not force the whole
				       		// product, and so the geometric mean, to 0.
				       		if(mBatScore == 0)
				       			batRatings.add(0.01f);
				       		else
				       			batRatings.add((float)mBatScore);
				       	}
					}
				}
			}
			
			double geoMultiply = 1;
			for(int i =0; i < perfRatings.size();i++)
			{
				geoMultiply *= perfRatings.get(i);
			}
			
			double batgeoMultiply = 1;
			for(int i =0; i < batRatings.size();i++)
			{
				batgeoMultiply *= batRatings.get(i);
			}
			
			
			// The geometric mean is the n-th root of the product; for example, ratings 4 and 9
			// give sqrt(36) = 6. With no qualifying logs the mean stays 0.
			if(perfRatings.size() > 0)
				geometricMeanPerfRating = Math.pow(geoMultiply, 1.0D/perfRatings.size());
			
			if(batRatings.size() > 0){
				geometricMeanBatRating = Math.pow(batgeoMultiply, 1.0D/batRatings.size());
			}
		}
		// Only the battery mean is rounded to an int; the performance mean is passed as a float.
		int geoRoundBatRating = (int)Math.round(geometricMeanBatRating);

		mScoreLoadedListener.scoreLoaded(mPackageName, (float) geometricMeanPerfRating, geoRoundBatRating);
	}
	

	@Override
	public void summaryLoaded(LogInfo logInfo, Summary summary) {
		mBatScore = summary.getGbBatScore();
		mTimePlayed = summary.getTimePlayed();
		gbPerfRating = summary.getPerfRating();
		gbScoreReadCountDownLatch.countDown();
	}

	@Override
	public void summaryWritten(String logPath, String logFolder, Summary summary, float gbScore, ServerResponse res) {
		mBatScore = summary.getGbBatScore();
		mTimePlayed = summary.getTimePlayed();
		gbPerfRating = summary.getPerfRating();
		gbScoreCountDownLatch.countDown();
	}
}
