/*
 * Keeps integer samples and a median that is recomputed each time a list arrives through
 * setSamples or updateMedian; getMedian returns the last stored value.
 */
package com.lorvedex.metrics;

import java.util.Collections;
import java.util.List;

import com.lorvedex.errors.Pair2;
import com.lorvedex.errors.PairList;

public class MedianIntStats {

	private int median;
	private PairList<Long,Integer> samples = new PairList<Long,Integer>();
	private List<List<Pair2<Long,Integer>>> history = null;
	private int count = 0;

	public void updateMedian( List<Pair2<Long,Integer>> thePairs ) {
		this.samples.setPairs( thePairs );
		// An empty list skips the update, so the previous median stays (0 on a new object).
		if ( thePairs.size() > 0 ) {
			// Zero-based middle position. With n=5 it is 2.0, a whole index. With n=4 it is 1.5,
			// so the values at indexes 1 and 2 are averaged below.
			final float midIndex = (float)(( samples.getPairs().size() + 1 ) / 2.0 - 1 );
			final List<Integer> samples = this.getSamples();
			Collections.sort( samples );
			int median = 0;
			if ( midIndex == Math.floor( midIndex ) ) {
				median = samples.get( (int) midIndex );
			} else {
				final float avgA = samples.get( (int) (midIndex + 0.5) ).floatValue();
				final float avgB = samples.get( (int) (midIndex - 0.5) ).floatValue();
				final float avg = (avgA + avgB) / 2.0F;
				// Math.round rounds halves up, so the sorted values 1,2,3,4 give (3+2)/2 = 2.5,
				// stored as 3.
				median = Math.round( avg );
			}
			this.setMedian( median );
		}
	}
	
	public List<Integer> getSamples() {
		return this.samples.getSeconds();
    }

	public int getMedian() {
		return median;
	}

	public void setMedian( int newMedian ) {
		this.median = newMedian;
	}
	
	/**
	 * Takes the frame-count samples of a report and updates the median from them.
	 */
	public void setSamples( List<Pair2<Long,Integer>> thePairs ) {
		updateMedian( thePairs );
	}

}
