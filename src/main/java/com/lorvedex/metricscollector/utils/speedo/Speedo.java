/*
 * Drives a gauge view with two circular bars, one for an app's performance and one for its battery
 * score. setApp stores the app and starts an AppLogsLoader for its package, but only when no
 * animation or flip is running. appLogsLoaded then averages the logged sessions, works out a
 * battery drain rate, and animates both bars to their scores. Unless both bars are at zero, a bar
 * animates in two passes, down to zero and then up to the target. The shared mAnimationHasEnded
 * flag gates new apps and flips during this. Through ProgressBarListener the bars ask for their
 * rear-face values and rating words, and the background tint follows the performance bar.
 */
package com.lorvedex.metricscollector.utils.speedo;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.asynctasks.AppLogsLoader;
import com.lorvedex.metricscollector.dataclasses.App;
import com.lorvedex.metricscollector.dataclasses.LogInfo;
import com.lorvedex.metricscollector.interfaces.ISingleAppLogsLoadedListener;
import com.lorvedex.metricscollector.interfaces.LateralButtonsPressedListener;
import com.lorvedex.metricscollector.utils.MathUtil;
import com.lorvedex.metricscollector.utils.speedo.views.RoundedImageView;

import de.norvatec.holocircularprogressbar.BatteryBar;
import de.norvatec.holocircularprogressbar.PerformanceBar;
import de.norvatec.holocircularprogressbar.ProgressBarListener;
import de.norvatec.holocircularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class Speedo implements ISingleAppLogsLoadedListener, ProgressBarListener{
	
	private final LateralButtonsPressedListener listener;
	private LinearLayout speedoHolder;
	private ViewGroup parent;
	private RoundedImageView appIcon;
	private TextView appText;
	private CircularProgressBar perfBar;
	private CircularProgressBar batBar;
	private ImageButton chartButton;
	private App currentApp;
	private String basePath;
	private boolean speedoVisible;
	/**
	 * Both bars write here, so it holds only the most recently created animator.
	 */
	private volatile ObjectAnimator mProgressBarAnimator;
	/**
	 * Milliseconds for the upward pass; the downward pass takes 60% of it.
	 */
	private static final int DURATION = 800;
	/**
	 * Stepped score (2, 40 or 90) from appLogsLoaded; currentAverage copies it when an upward pass
	 * starts, so the tint follows the score of the running animation.
	 */
	private float average;
	private float currentAverage;
	private float speedoColorVal;
	/**
	 * Starts true so the first setApp is allowed to load logs.
	 */
	private boolean mAnimationHasEnded = true;
	private Resources mResources;
	private Drawable currentIcon;
	/**
	 * Rear-face values shown after a flip: mean deviation percentage for performance and drain
	 * rate for battery.
	 */
	private double curPercOnMed=0;
	private double curDrainRate=0;
	/**
	 * True until the first flip completes; while true, every finished upward pass calls hintFlip
	 * on its bar.
	 */
	private boolean hintBars;
	
	/**
	 * viewHole must contain the speedo view and its named children, and listener is cast to
	 * Activity in tintSpeedo, so it must be one.
	 */
	public Speedo(LateralButtonsPressedListener listener, LinearLayout viewHole, Resources resources){
		mResources = resources;
		speedoVisible = true;
		this.speedoHolder = viewHole;
		parent = (ViewGroup)speedoHolder.findViewById(R.id.speedo);
		this.listener = listener;
		
		appText = (TextView) parent.findViewById(R.id.speedoAppName);
		appIcon = (RoundedImageView) parent.findViewById(R.id.speedoAppIcon);
		
		perfBar = (PerformanceBar) parent.findViewById(R.id.perfBar);
		batBar  = (BatteryBar) parent.findViewById(R.id.batBar);
		
		Bitmap bm = BitmapFactory.decodeResource(viewHole.getResources(), R.drawable.ic_action_warning);
		perfBar.setWarningBitmap(bm);
		batBar.setWarningBitmap(bm);

		
		chartButton = (ImageButton) parent.findViewById(R.id.speedo_chart_btn);
		chartButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// currentApp stays null until setApp passes isShowAllowed, so a press before that
				// is ignored.
				if (currentApp != null) {
					listener.chartButtonPressed(currentApp.getPackageName());
				}
			}
		});
		
		File path = Environment.getExternalStorageDirectory();
		// In setApp the loader gets this base path together with the app's package name.
		basePath = path.getAbsolutePath()+"/lorvedex/community_data//";
		
		perfBar.setListener(this);
		batBar.setListener(this);
		
		// Starting values: average 1 and a tint of getColor(0), the red end of the hue range.
		average = 1;
		currentAverage = average;
		speedoColorVal = 0.0f;
		hintBars = true;
		tintSpeedo(getColor(0.0f));
	}
	
	public void hideSpeedo(){
		speedoVisible=false;
		speedoHolder.setVisibility(View.GONE);
	}
	
	public void showSpeedo(){
		speedoVisible=true;
		speedoHolder.setVisibility(View.VISIBLE);
	}
	
	public boolean isSpeedoVisible(){
		return speedoVisible;
	}
	
	/**
	 * When both bars read zero, the bar is marked reversed and animate goes straight up; otherwise
	 * it first runs down. progress is a 0 to 100 score, e.g. 80 becomes 0.8.
	 */
	private void animateToProgress(CircularProgressBar showOnBar, float progress, double devPercentage){
		showOnBar.setReversed(perfBar.getProgress()==0 && batBar.getProgress()==0);
		animate(showOnBar, progress/100f, DURATION, devPercentage);
	}
	
	private void animate(final CircularProgressBar bar, final float progress, final int duration, final double devPercentage){
        // Zero to zero needs no animation, and mAnimationHasEnded is left unchanged.
        if (progress==0 && bar.getProgress()==0){return;}
        
        if (bar.isReversed() && !bar.isFlipped() && progress!=0){
        	bar.setDataPresent(true);
        }
        
        // onForwardEnd and onFlipMidway read this target to decide whether the bar shows data.
        bar.setGoToProgress(progress);
        // When bar.isReversed() is false, the bar first runs down to 0 in 60% of the time (480 ms).
        // onReverseEnd then calls animate again toward the same target if that target is non-zero.
        mProgressBarAnimator = ObjectAnimator.ofFloat(bar, "progress", bar.isReversed() ? progress : 0);
        mProgressBarAnimator.setDuration(bar.isReversed() ? duration : (long)(duration*.6f));
        
        // isReversed tells which pass is running, both at start and at end; the downward pass's
        // end sets reversed and calls animate again, so that second animator is the upward pass.
        Animator.AnimatorListener animListener = new Animator.AnimatorListener(){
        	 
        	 @Override
        	 public void onAnimationStart(Animator animation) {
        		 if (bar.isReversed()){
        			 onForwardStart();
        		 }else{
        			 onReverseStart();
        		 }
        	 }
        	 
        	 public synchronized void onReverseStart(){
        		 setAnimationEnded(false);
        	 }
        	 
        	 public synchronized void onForwardStart(){
        		 setAnimationEnded(false);
        		 currentAverage = average;
        		 bar.setSpeedoVal(devPercentage);
        	 }
        	 
			@Override
			public void onAnimationCancel(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}
			
        	 @Override
        	 public void onAnimationEnd(Animator animation) {
        		 if (!bar.isReversed()){
        			 onReverseEnd();
        		 }else{
        			 onForwardEnd();
        		 }
        	 }
        	 
        	 public synchronized void onReverseEnd(){
        		 bar.setReversed(true);
            	 setAnimationEnded(true);
            	 // With a target of 0, the bar stops at zero still marked reversed;
            	 // animateToProgress resets the flag before the next run.
            	 if (progress != 0){
            		 bar.setDataPresent(true);
            		 animate(bar, progress, duration, devPercentage);
            	 }
        	 }
        	 
        	 public synchronized void onForwardEnd(){
        	     bar.setProgress(progress);
        	     bar.setCurrentVal(bar.getSpeedoVal());
     			 bar.setReversed(false);
     			 // The bar counts as showing data only when it is on its front face and the target
     			 // is non-zero.
     			 bar.setDataPresent(!bar.isFlipped() && (bar.getGoToProgress()!=0));
            	 setAnimationEnded(true);
            	    
            	 updateBarRear(bar);
            	 
            	 if (hintBars){
            		 bar.hintFlip();
            	 }
        	 }

        };
         
        mProgressBarAnimator.addListener(animListener);
        mProgressBarAnimator.reverse();
        mProgressBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
            	float value = (Float) valueAnimator.getAnimatedValue();
            	// fraction rises 0 to 1 on the upward pass and falls 1 to 0 on the downward one;
            	// e.g. halfway up with speedoVal 50 the front value is 25.
            	float fraction = bar.isReversed() ? valueAnimator.getAnimatedFraction() 
            			: 1-valueAnimator.getAnimatedFraction();
                bar.setProgress(value);
            	bar.setCurrentVal(bar.getSpeedoVal()*(double)fraction);
            	
            	if (bar==perfBar){
            		// Hue factor is the score times the motion, e.g. average 90 at full fraction
            		// gives getColor(0.9), hue 0.9*0.32 = 0.288.
            		tintSpeedo(getColor(currentAverage/100 * fraction));
            	}
            }
          });
        mProgressBarAnimator.start();
	}
	
	private void tintSpeedo(final int color) {
		((Activity)listener).runOnUiThread(new Runnable() { 
			public void run() { 
				parent.getBackground().setColorFilter(color, PorterDuff.Mode.SCREEN);
			} 
		});
	}

	public void setIcon(Drawable icon){
		currentIcon = icon;
		updateIcon();
	}
	
	public void setApp(App app){
		// While an animation runs or either bar is flipping, the app and its logs are not
		// swapped. The title and the flip still run.
		if (isShowAllowed()){
			currentApp = app;
			
			AppLogsLoader appLogsLoader = new AppLogsLoader(this);
			appLogsLoader.setBaseDir(basePath);
			appLogsLoader.setPackageName(app.getPackageName());
			appLogsLoader.load();
		}
		updateTitle();
		// Turns any bar that shows its rear face back to the front.
		flipBars();
	}
	
	public boolean isShowAllowed(){
		return hasAnimationEnded() && !perfBar.isAnimating() && !batBar.isAnimating();
	}
	
	public void updateTitle(){
		if(currentApp!=null){
			appText.setText(currentApp.getTitle());
		}
	}
	
	public void updateIcon(){
		if(currentIcon!=null){
			appIcon.setImageDrawable(currentIcon);
		}
	}
	
	public void playApp(App app){
		listener.playButtonPressed(app.getPackageName());
	}
	
	/**
	 * With animated false, progress is set directly, with no tint, callbacks or rear-face update.
	 */
	public void setPerfProgress(float progress, double devPercentage, boolean animated){
		if (animated){
			animateToProgress(perfBar, progress, devPercentage);
		}else{
			perfBar.setProgress(progress);
		}
	}
	
	public void setBatProgress(float progress, double devPercentage, boolean animated){
		if (animated){
			animateToProgress(batBar, progress, devPercentage);
		}else{
			batBar.setProgress(progress);
		}
	}
	
	private synchronized void setAnimationEnded(boolean ended){
		mAnimationHasEnded = ended;
	}
	
	private synchronized boolean hasAnimationEnded() {
		return mAnimationHasEnded;
	}

	/**
	 * Maps value 0 to 1 onto hue 0 to 0.32 at fixed saturation and brightness; e.g. 0.5 gives hue
	 * 0.16.
	 */
	public int getColor(float value){
        float saturation = .9f;
        float hue = .32f;
        float brightness = .9f;

        return SpeedoUtil.hsvToRgb(value * hue, saturation, brightness);
	}

	@Override
	public void appLogsLoaded(String path, ArrayList<LogInfo> logs) {
		synchronized (this) {
			double totalFps = 0, totalMem = 0, totalCpu = 0, totalPerc = 0;
			// product of the per-session hourly drain rates
			double curBatRate = 1;
			// A missing app or missing score gives 0.
			int curBatScore = currentApp!=null ? (currentApp.getScore()!=null ? currentApp.getScore().getBatScore() : 0) : 0;
			// A battery score of exactly 0 or 100 makes the drain rate come from the logged
			// battery readings instead of from the score.
			boolean usingBadCharger = (curBatScore==100 || curBatScore==0);
			int validLogCount = 0, validBatLogs = 0;
			if(logs!=null){
				Iterator<LogInfo> logsIter = logs.iterator();
				while (logsIter.hasNext()) {
					LogInfo logInfo = logsIter.next();
		
					//for performance, we give devFps leniency
					//and use any session more than two mins
					if (logInfo.getSummary().getTimePlayed()>=120){
						validLogCount += 1;
						totalFps += logInfo.getSummary().getFpsMedian();
						totalMem += logInfo.getSummary().getMemUsageMedian();
						totalCpu += logInfo.getSummary().getCpuUsageMedian();
						totalPerc += logInfo.getSummary().getDevFpsPercentage();
					}
					
					//for battery, we need solid data
					//and use any session more than 15 mins
					if (logInfo.getSummary().getTimePlayed()>=15*60){
						validBatLogs += 1;
						if (usingBadCharger){
							// E.g. a 30-minute session from 80 to 70: pct100sPerHour = 2 and the
							// rate is 10 * 2 = 20 percent per hour, multiplied into the product.
							float timePlayedInMinutes = logInfo.getSummary().getTimePlayed()/60f;
							float pct100sPerHour = 60/timePlayedInMinutes;
							int start = logInfo.getSummary().getFirstBatReading();
							int  end  = logInfo.getSummary().getLastBatReading();
							int curAwardedBatteryPercent = start-end;
							curBatRate *= (double)curAwardedBatteryPercent * (double)pct100sPerHour;
						}
					}
				}
			}
			
			if(validLogCount!=0){
				totalFps = totalFps/(double)validLogCount;
				totalMem = totalMem/(double)validLogCount;
				totalCpu = totalCpu/(double)validLogCount;
				totalPerc = totalPerc/(double)validLogCount;
			}

			double usedBatSpeedVal = 0;
			if (validBatLogs!=0){
				if (usingBadCharger){
					// geometric mean of the session drain rates
					curBatRate = Math.pow(curBatRate, (double)1/(double)validBatLogs);
				}else{
					curBatRate = MathUtil.calculateDrainRateFromBatScore(curBatScore);
				}
				// 100 divided by the percent-per-hour rate, e.g. 10 gives 10 hours for a full
				// battery.
				usedBatSpeedVal = 100/curBatRate;
			}else{
				curBatRate = 0;
			}
				
			// currentApp must be set by this point. A missing score counts as 0.
			float perfScore = currentApp.getScore()!=null ? currentApp.getScore().getPerfScore() : 0;
			float batScore = curBatScore;
			
			// Performance is capped at 5 and scaled by 20 to 0 to 100; e.g. perf 4 gives 80, with
			// battery 60 the average is 70, which steps to 40.
			if (perfScore>5){
				perfScore = 5;
			}
			
			perfScore = perfScore*20;
			average = (perfScore+batScore)/2;
			
			// Scores below 1 are raised to 1, and stepAverage then turns them into 2.
			if (average<1){
				average = 1;
			}
			
			average = stepAverage(average);
			curPercOnMed = totalPerc;
			curDrainRate = curBatRate;
			
			// The battery bar's front value is the hours figure and the performance bar's is the
			// mean median fps.
			setBatProgress(batScore, usedBatSpeedVal, true);
			setPerfProgress(perfScore, totalFps, true);
		}
	}
	 
	public void flipBars() {
		if (perfBar.isFlipped()){
			perfBar.animateFlip();
		}
		
		if (batBar.isFlipped()){
			batBar.animateFlip();
		}
	}

	@Override
	public synchronized void onFlipMidway(CircularProgressBar flippedBar) {
		updateBarRear(flippedBar);
		flippedBar.setDataPresent(flippedBar.getGoToProgress()!=0);
	}

	/**
	 * PerformanceBar gets the deviation percentage; any other bar gets the drain rate.
	 */
	public void updateBarRear(CircularProgressBar flippedBar){
		if (flippedBar instanceof PerformanceBar){
         	flippedBar.setRearValue(curPercOnMed);
     		flippedBar.setRatingText(SpeedoUtil.getRatingWordForDev(curPercOnMed, mResources));
		}else{
         	flippedBar.setRearValue(curDrainRate);
     		flippedBar.setRatingText(SpeedoUtil.getRatingWordForDrain(curDrainRate, mResources));
		}
	}

	@Override
	public boolean canFlip() {
		return hasAnimationEnded();
	}

	@Override
	public void onFlipEnd() {
		hintBars = false;
		Animation shake = AnimationUtils.loadAnimation(parent.getContext(), R.anim.shake);
		chartButton.startAnimation(shake);
	}
	
	/**
	 * Buckets the average into three levels, e.g. 33 gives 2, 34 gives 40 and 76 gives 90.
	 */
	private float stepAverage(float val){
		if (val<=33){
			return 2;
		}
		if (val<=75){
			return 40;
		}
		return 90;
	}
}
