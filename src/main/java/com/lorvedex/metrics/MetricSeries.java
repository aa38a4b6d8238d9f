/*
 * Keeps a float series and a parallel series of annotation lists keyed by timestamp. Loading
 * recomputes average from the float series only. addSamples and getSamples just forward to
 * loadSamples and getValues.
 */
package com.lorvedex.metrics;

import java.util.List;

import com.lorvedex.errors.Pair2;
import com.lorvedex.errors.PairList;
import com.lorvedex.errors.Statistics;

public class MetricSeries {
	
	private double average;
	private PairList<Long,Float> floatSeries = new PairList<Long,Float>();
	private PairList<Long,Float> secondarySeries = new PairList<Long,Float>();
	private PairList<Long,List<Annotation>> annotationSeries = new PairList<Long,List<Annotation>>(); 
	private List<List<Pair2<Long,Float>>> floatSamples = null;
	private List<List<Pair2<Long,Float>>> smoothedSamples = null;
	private List<List<Pair2<Long,List<Annotation>>>> annotatedSamples = null;
	private int sampleCount = 0;
	
	public void loadSamples( List<Pair2<Long,Float>> primaryList, List<Pair2<Long,List<Annotation>>> secondaryList ) {
		this.floatSeries.setPairs( primaryList );
		this.annotationSeries.setPairs( secondaryList );
		// With no float values, the average is not recomputed and keeps its earlier value.
		if ( this.getValues().size() > 0 ) {
			final double mean = Statistics.mean( this.getValues() );
			this.setAverage( mean );  
		}
	}
	
	public List<Float> getValues() {
		return this.floatSeries.getSeconds();
    }

	public void setAverage( double newAverage ) {
		this.average = newAverage;
	}
	
	/**
	 * Label-and-weight pair fixed at construction. Because the class is static, it needs no
	 * MetricSeries instance.
	 */
	public static class Annotation {
		private String label;
		private float weight;
		public Annotation( String labelIn, float weightIn ) {
			this.label = labelIn;
			this.weight = weightIn;
		}
	}
	
	public void addSamples( List<Pair2<Long,Float>> primaryList, List<Pair2<Long,List<Annotation>>> secondaryList ) {
		loadSamples( primaryList, secondaryList );
	}

	public List<Float> getSamples() {
		return getValues();
	}

}
