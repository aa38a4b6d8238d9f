package com.lorvedex.metrics;

import java.util.List;

import com.lorvedex.errors.Pair2;
import com.lorvedex.errors.PairList;

public class MixedSeriesBundle {
	
	private PairList<Long,Integer> intSeries = new PairList<Long,Integer>();        // a series of integer values with timestamps.
	private PairList<Long,Float> floatSeries = new PairList<Long,Float>();      // a series of float values with timestamps. 
	
	/**
	 * Histories start null, while both series start empty.
	 */
	private List<List<Pair2<Long,Float>>> floatHistory = null;
	private List<List<Pair2<Long,Integer>>> intHistory = null;
	
	private int tally = 0;
	
	/**
	 * The package-private constructor means only classes in com.lorvedex.metrics, such as Report,
	 * can create one.
	 */
	MixedSeriesBundle() {}
	
}
