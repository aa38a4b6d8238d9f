/*
 * Buffer of sixteen timestamped float series and sixteen boolean series, both held in arrays of
 * length sixteen.
 */
package com.lorvedex.metrics;

import java.util.List;

import com.lorvedex.errors.Pair2;
import com.lorvedex.errors.PairList;

public class SeriesBuffer {
	
	private int index = 0;
    private PairList<Long,Float>[] floatSeries;
    private PairList<Long,Boolean>[] boolSeries;
	private List<List<Pair2<Long,Float>>[]> history = null;
	
	SeriesBuffer() {
		final int length = 16;
		this.floatSeries = new PairList[length];
		this.boolSeries = new PairList[length];
		// Each slot gets its own empty PairList, so no entry in either array is null after
		// construction.
		for (int i = 0; i < length; i++) {
			this.floatSeries[i] = new PairList<Long,Float>();
			this.boolSeries[i] = new PairList<Long,Boolean>();
		}
	}

}
