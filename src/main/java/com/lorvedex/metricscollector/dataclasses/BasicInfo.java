package com.lorvedex.metricscollector.dataclasses;

/**
 * Pairs a Summary with a Discovery, or carries a log's version code and its first chart timestamp;
 * nothing can be replaced after construction.
 */
public class BasicInfo {

	private Summary mSummary;
	private Discovery mDiscovery;
	private long mVersionCode;
	private long mMinAbsTS;
	
	public BasicInfo(long versionCode, long minAbsTS) {
	
		mVersionCode = versionCode;
		mMinAbsTS = minAbsTS;
	}
	
	public long getVersionCode() {
	
		return mVersionCode;
	}
	
	public long getMinAbsTS() {
	
		return mMinAbsTS;
	}
	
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
