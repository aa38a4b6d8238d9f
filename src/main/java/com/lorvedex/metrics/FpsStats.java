package com.lorvedex.metrics;

import java.util.List;

import com.lorvedex.errors.Pair2;
import com.lorvedex.errors.PairList;
import com.lorvedex.errors.Statistics;

public class FpsStats {
	
	private float mean;
	private float ratio = 0;
	private Integer baseline = null;
	private PairList<Long,Integer> samples = new PairList<Long,Integer>();
	private List<List<Pair2<Long,Integer>>> history = null;
	private int tally = 0;
	
	public void loadSamples( List<Pair2<Long,Integer>> thePairs ) {
		this.samples.setPairs( thePairs );
	}
	
	public List<Integer> getSamples() {
		return this.samples.getSeconds();
	}
	
	/**
	 * Stores the mean of the samples. A mean of zero or below leaves the previous value.
	 */
	public void computeMean() {
		final double mean = Statistics.mean( this.getSamples() );
		if ( mean > 0 ) {
			this.mean = (float)mean;
		}
	}
	
	/**
	 * ratio = baseline / mean, e.g. baseline 60 and mean 30 give 2.0. Returns false and keeps
	 * the old ratio when mean is zero or baseline is null.
	 */
	public boolean computeRatio() {
		if ( this.mean != 0 && this.baseline != null ) {
			final float ratio = (float) this.baseline / this.mean;
			this.ratio = ratio;
			return true;
		}
		return false;
	}

    public void setBaseline( Integer baseline ) {
		this.baseline = baseline;
	}

	public float getRatio() {
		return ratio;
	}
	
	public void setSamples( List<Pair2<Long,Integer>> thePairs ) {
		loadSamples( thePairs );
	}

	public void computeStats() {
		computeMean();
	}

	public void setBatteryCapacity( Integer capacity ) {
		setBaseline( capacity );
	}

	public void applyBatteryCapacity() {
		computeRatio();
	}

	/**
	 * The mean sample value that computeStats stored.
	 */
	public float getAverageImpact() {
		return mean;
	}

}
