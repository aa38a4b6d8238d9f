package com.lorvedex.metrics;

import java.util.List;

import com.lorvedex.errors.Pair2;
import com.lorvedex.errors.PairList;
import com.lorvedex.errors.Statistics;

public class CompositeStats {

	private float result;
	private float ratio;
	private Integer baseline = null;  
	private PairList<Long,Integer> intSamples = new PairList<Long,Integer>(); // a list of integers with timestamps.
	private PairList<Long,Float> floatSamples = new PairList<Long,Float>();    // the first series of floats with timestamps.
	private PairList<Long,Float> auxSamples = new PairList<Long,Float>();      // a secondary float series with timestamps. 
	
	private List<List<Pair2<Long,Float>>> primaryHistory = null; // history for primary series
	private List<List<Pair2<Long,Float>>> secondaryHistory = null; // history for secondary series
	private List<List<Pair2<Long,Integer>>> intHistory = null;	// history for integer type
	
	private int tally = 0;
	
	/**
	 * Only stores the three series and computes nothing. Call computeRatio and then computeResult.
	 */
	public void loadSamples( List<Pair2<Long,Float>> theSamples, List<Pair2<Long,Float>> theSecondarySamples, List<Pair2<Long,Integer>> theIntSamples ) {
		this.intSamples.setPairs( theIntSamples );
		this.floatSamples.setPairs( theSamples );
		this.auxSamples.setPairs( theSecondarySamples );		
	}
	
	public List<Integer> getIntValues() {
		return this.intSamples.getSeconds();
    }
	
	public List<Float> getFloatValues() {
		return this.floatSamples.getSeconds();
    }

	/**
	 * Stores the mean of the float series as ratio. A zero mean leaves the previous ratio.
	 */
	public void computeRatio() {
		final double mean = Statistics.mean( this.getFloatValues() );
		if ( mean != 0 ) {
			this.ratio = (float)mean;
		}
	}
	
	/**
	 * result = baseline / ratio, e.g. baseline 60 and ratio 24 give 2.5. Depends on computeRatio
	 * running first. Returns false and keeps the old result while ratio is zero or baseline is
	 * null.
	 */
	public boolean computeResult() {
		if ( this.ratio != 0 && this.baseline != null ) {
			this.result = (float) this.baseline / this.ratio;
			return true;
		}
		return false;
	}

    public void setBaseline( Integer baseline ) {
		this.baseline = baseline;
	}
    
	public float getResult() {
		return this.result;
	}
	
	/**
	 * Voltage, current and power (voltage * current) readings of a report.
	 */
	public void setSamples( List<Pair2<Long,Float>> voltage, List<Pair2<Long,Float>> current, List<Pair2<Long,Integer>> power ) {
		loadSamples( voltage, current, power );
	}

	public List<Float> getVoltageSamples() {
		return getFloatValues();
	}

	public List<Float> getCurrentSamples() {
		return this.auxSamples.getSeconds();
	}

	public void computeStats() {
		computeRatio();
	}

	public void setBatteryCapacity( Integer capacity ) {
		setBaseline( capacity );
	}

	public void applyBatteryCapacity() {
		computeResult();
	}

	/**
	 * Mean of the power readings; 0 when there are none.
	 */
	public float getAveragePower() {
		return (float) Statistics.mean( getIntValues() );
	}

}
