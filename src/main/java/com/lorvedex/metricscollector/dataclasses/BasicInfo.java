package com.lorvedex.metricscollector.dataclasses;

/**
 * Pairs a Summary with a Discovery; neither can be replaced after construction.
 */
public class BasicInfo {

	private Summary mSummary;
	private Discovery mDiscovery;
	
	public BasicInfo(Summary summary, Discovery discovery) {
	
		mSummary = summary;
		mDiscovery = discovery;
	}
	
	public Summary getSummary() {
	
		return mSummary;
	}
	
	public Discovery getDiscovery() {
	
		return mDiscovery;	
	}
}
