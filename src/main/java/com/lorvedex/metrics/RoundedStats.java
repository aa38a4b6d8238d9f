/*
 * Keeps a main and an auxiliary integer series. Loading the main series stores a rounded mean and,
 * in deviation, the rounded result of Statistics.max. The auxiliary series is only stored.
 */
package com.lorvedex.metrics;

import java.util.List;

import com.lorvedex.errors.Pair2;
import com.lorvedex.errors.PairList;
import com.lorvedex.errors.Statistics;

public class RoundedStats {
	
	private int mean;   
	private int deviation;  
	private PairList<Long,Integer> intSamples = new PairList<Long,Integer>();   
	private PairList<Long,Integer> auxSamples = new PairList<Long,Integer>();   
	
	private List<List<Pair2<Long,Integer>>> meanHistory = null;
	private List<List<Pair2<Long,Integer>>> deviationHistory = null;

	private int tally = 0;

	public void loadSamples( List<Pair2<Long,Integer>> theSamples, List<Pair2<Long,Integer>> theAuxSamples ) {
		this.intSamples.setPairs( theSamples );
		this.auxSamples.setPairs( theAuxSamples );		
		// An empty main list skips both updates, so mean and deviation keep their earlier values
		// (0 on a new object).
		if ( theSamples.size() > 0 ) {
			final double meanCopy = Statistics.mean( this.getSamples() );
			// Math.round rounds halves up, so a mean of 2.5 becomes 3 and 2.4 becomes 2.
			final int mean = (int) Math.round( meanCopy );
			final double max = Statistics.max( this.getSamples() );
			final int deviation = (int) Math.round( max );
			this.setMean( mean );
			this.setDeviation( deviation );
		}
	}
	
	public List<Integer> getSamples() {
		return this.intSamples.getSeconds();
    }

	public void setMean( int newMean ) {
		this.mean = newMean;
	}
	
	public void setDeviation( int newDeviation ) {
		this.deviation = newDeviation;
	}
	
	public void addSamples( List<Pair2<Long,Integer>> theSamples, List<Pair2<Long,Integer>> theAuxSamples ) {
		loadSamples( theSamples, theAuxSamples );
	}

}
