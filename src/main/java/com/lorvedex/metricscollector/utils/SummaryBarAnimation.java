package com.lorvedex.metricscollector.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

/**
 * Custom animation to show a smooth progress indication for each bar
 *
 */
public class SummaryBarAnimation extends Animation {

    private ProgressBar targetProgressBar;
    private int beginFrom;          // from which value the animation start
    private int toEnd;              // the ending point for this animation
    private long duration;          // time per progress unit


    public SummaryBarAnimation(ProgressBar progressBar, long totalMiliseconds) {
        this.targetProgressBar = progressBar;
        // Milliseconds per progress unit, by integer division: 1000 ms over max 100 gives 10; a
        // total below max gives 0. Max 0 throws ArithmeticException.
        this.duration = totalMiliseconds / (long)progressBar.getMax();
    }

    /**
     * Set ending progress of animation
     *
     * @param targetProgress end point this animation should be
     */
    public void setProgress(int targetProgress) {
        /*if less than zero set to zero*/
        targetProgress = targetProgress < 0 ? 0 : targetProgress;
        /*if it exceed maximum set to current maximum of progress bar */
        targetProgress = targetProgress > targetProgressBar.getMax() ? targetProgressBar.getMax() : targetProgress;
        /*show that progress bar*/
        toEnd = targetProgress;
        // Start point is the bar's progress at call time; moving from 20 to 70 at 10 ms per unit
        // lasts 500 ms.
        beginFrom = targetProgressBar.getProgress();
        setDuration((long) Math.abs(toEnd - beginFrom) * duration);
    }

    /*This function controls the value progresses with time*/
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float newProgress = beginFrom + (toEnd - beginFrom) * interpolatedTime;
        targetProgressBar.setProgress((int) newProgress);
    }
}
