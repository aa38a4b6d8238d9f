/*
 * Orders apps by title alphabetically, ignoring case through lower-casing in the device's default
 * locale.
 */
package com.lorvedex.metricscollector.adapters;

import com.lorvedex.metricscollector.dataclasses.App;

import java.util.Comparator;
import java.util.Locale;

public class AppComparator implements Comparator<App>{
	
	@Override
	/*
	 * Compares two App objects title
	 */
	public int compare(App ap1, App ap2) {
		// A null app compares as equal to anything.
		if ((ap1 == null) || (ap2 == null))
			return 0;
		
		if(ap1.getTitle() != null && ap2.getTitle()!= null){
			return ap1.getTitle().toLowerCase(Locale.getDefault()).compareTo(ap2.getTitle().toLowerCase(Locale.getDefault()));
		}else if(ap1.getTitle() == null && ap2.getTitle()==null){
			return 0;
		}else if(ap1.getTitle() != null){
			return -1;
		}else{
			return 1;
		}
	}
}
