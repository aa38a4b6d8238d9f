/*
 * Groups six timestamped double series, each starting as its own empty PairList, with six history
 * lists that start null and a tally that starts at zero. No method is declared, so these fields
 * hold only what their initialisers give them.
 */
package com.lorvedex.metrics;

import java.util.List;

import com.lorvedex.errors.Pair2;
import com.lorvedex.errors.PairList;

public class DoubleSeriesBundle {
	
	/**
	 * All six history lists start null, so code reading them must handle null.
	 */
	private List<List<Pair2<Long,Double>>> firstHistory = null;
	private List<List<Pair2<Long,Double>>> secondHistory = null;
	private List<List<Pair2<Long,Double>>> thirdHistory = null;
	private List<List<Pair2<Long,Double>>> fourthHistory = null;
	private List<List<Pair2<Long,Double>>> fifthHistory = null;
	private List<List<Pair2<Long,Double>>> sixthHistory = null;

    private PairList<Long,Double> firstSeries = new PairList<Long,Double>();// first series of values with timestamps
    private PairList<Long,Double> secondSeries = new PairList<Long,Double>();// secondary series of values with timestamps
    private PairList<Long,Double> thirdSeries = new PairList<Long,Double>();
    private PairList<Long,Double> fourthSeries = new PairList<Long,Double>();
    private PairList<Long,Double> fifthSeries = new PairList<Long,Double>();
    private PairList<Long,Double> sixthSeries = new PairList<Long,Double>();
	
	private int tally = 0;
	
}
