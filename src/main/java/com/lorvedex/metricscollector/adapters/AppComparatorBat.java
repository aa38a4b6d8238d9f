/*
 * Orders apps by battery score from highest to lowest. Apps that have a score come before apps
 * without one, and a null app compares as equal.
 */
package com.lorvedex.metricscollector.adapters;

import com.lorvedex.metricscollector.dataclasses.App;

import java.util.Comparator;

/**
 * Compares two App objects by battery score
 */
public class AppComparatorBat implements Comparator<App>{
	
	@Override
	public int compare(App ap1, App ap2) {
		if ((ap1 == null) || (ap2 == null))
			return 0;
		
		if(ap1.isScorePresent() && ap2.isScorePresent()){
			// Returning -1 when the first score is larger puts higher scores first, for example 80
			// ahead of 40.
			if(ap1.getScore().getBatScore() > ap2.getScore().getBatScore()){
				return -1;
			}else if(ap1.getScore().getBatScore() < ap2.getScore().getBatScore()){
				return 1;
			}else{
				return 0;
			}
		}else if(!ap1.isScorePresent() && !ap2.isScorePresent()){
			return 0;
		}else if(ap1.isScorePresent()){
			return -1;
		}else{
			return 1;
		}
		
		
	}

}
