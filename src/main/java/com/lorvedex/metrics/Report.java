/*
 * Aggregates one report: the device and tag records, time bounds, a ready flag, and one instance
 * of each statistics holder, all created together with the Report. Getters return those same
 * instances rather than copies, so callers fill in samples by changing them in place. counters and
 * pair start null and are set only through their setters.
 */
package com.lorvedex.metrics;

import java.util.ArrayList;

public class Report {
	
	private Tag tag = new Tag();    
	private DeviceRecord deviceRecord = new DeviceRecord();
	private String label;
	private String sessionId;
	private long startTime;
	private long endTime;
	private long lastTime;
	private MedianIntStats medianStats = new MedianIntStats();
	private MetricSeries metrics = new MetricSeries();
	private FloatSeriesStats floatStats = new FloatSeriesStats();
	private RoundedStats roundedStats = new RoundedStats();
	/**
	 * Null until setCounters runs, so getCounters returns null before that.
	 */
	private ArrayList<Counters> counters;
	/**
	 * SeriesBuffer's constructor is package-private, so it can only be built inside this package,
	 * as here.
	 */
	private SeriesBuffer buffer = new SeriesBuffer();
	/**
	 * Can be built here because Report shares MixedSeriesBundle's package, where its constructor
	 * is visible.
	 */
	private MixedSeriesBundle mixedBundle = new MixedSeriesBundle();
	private CompositeStats compositeStats = new CompositeStats();
	private DoubleSeriesBundle doubleBundle = new DoubleSeriesBundle();  
	private FpsStats fpsStats = new FpsStats();
	private DoublePair pair = null;
	private boolean ready = false;
	private boolean finished = false;
		
	public DeviceRecord getDeviceRecord() {
		return this.deviceRecord;
	}

	public Tag getTag() {
		return this.tag;
	}
	
	public long getStartTime() {
		return startTime;
	}

	public void setStartTime( long startTime ) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime( long endTime ) {
		this.endTime = endTime;
	}

	public MedianIntStats getMedianStats(){
		return this.medianStats;
	}
	
	public MetricSeries getMetrics() {
		return metrics;
	}

	public FloatSeriesStats getFloatStats() {
		return this.floatStats;
	}
	
	public RoundedStats getRoundedStats() {
		return this.roundedStats;
	}

	public ArrayList<Counters> getCounters() {
		return counters;
	}

	public void setCounters( ArrayList<Counters> counters ) {
		this.counters = counters;
	}
	
	public CompositeStats getCompositeStats() {
		return this.compositeStats;
	}

	public FpsStats getFpsStats() {
		return this.fpsStats;
	}

	public DoublePair getPair() {
		return this.pair;
	}
	
	public void setPair( DoublePair newPair ) {
		this.pair = newPair;
	}
	
	/**
	 * ready starts false and changes only through setReady.
	 */
	public boolean isReady() {
		return ready;
	}

	public void setReady( boolean ready ) {
		this.ready = ready;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel( String label ) {
		this.label = label;
	}

	public void setLastTime( long lastTime ) {
		this.lastTime = lastTime;
	}
	
}
