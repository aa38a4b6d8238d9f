/*
 * Keeps a primary and a secondary float series and derives average from the secondary one only, at
 * load time. addSamples performs the same operation as loadSamples.
 */
package com.lorvedex.metrics;

import java.util.List;

import com.lorvedex.errors.Pair2;
import com.lorvedex.errors.PairList;
import com.lorvedex.errors.Statistics;

public class FloatSeriesStats {
	
	private double average; // the average  
	private PairList<Long,Float> primarySamples = new PairList<Long,Float>();  
	private PairList<Long,Float> secondarySamples = new PairList<Long,Float>();  
	private List<List<Pair2<Long,Float>>> firstHistory = null;
	private List<List<Pair2<Long,Float>>> secondHistory = null;    
	private int tally = 0;
	
	public void loadSamples( List<Pair2<Long,Float>> thePrimary, List<Pair2<Long,Float>> theSecondary ) {
		this.primarySamples.setPairs( thePrimary );
		this.secondarySamples.setPairs( theSecondary );		
		// An empty secondary list skips the recompute, so average keeps its earlier value (0.0 on
		// a new object). theSecondary must not be null, since size() is called on it.
		if ( theSecondary.size() > 0 ) {
			final double mean = Statistics.mean( this.getSecondaryValues() );
			this.setAverage( mean );			
		}
	}
	
	public List<Float> getSecondaryValues() {
		return this.secondarySamples.getSeconds();
    }

	public List<Float> getPrimaryValues() {
		return this.primarySamples.getSeconds();
    }

	public void setAverage( double newAverage ) {
		this.average = newAverage;
	}
	
	public void addSamples( List<Pair2<Long,Float>> thePrimary, List<Pair2<Long,Float>> theSecondary ) {
		loadSamples( thePrimary, theSecondary );
	}

	/**
	 * Returns the primary series, not the secondary one that average is built from.
	 */
	public List<Float> getSamples() {
		return getPrimaryValues();
	}

	public List<Float> getSecondarySamples() {
		return getSecondaryValues();
	}

}
