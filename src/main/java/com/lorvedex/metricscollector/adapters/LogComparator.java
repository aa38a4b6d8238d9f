/*
 * Orders log entries newest first by parsing each log name with the pattern yyyyMMdd_HHmmss. A
 * null entry or name compares as equal. So does a name that fails to parse, or a parse that throws
 * a NullPointerException or IllegalArgumentException. The comparison is val2 against val1, which
 * reverses the natural time order.
 */
package com.lorvedex.metricscollector.adapters;

import com.lorvedex.metricscollector.dataclasses.LogInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;

/**
 * Compares two LogInfo Objects log dates
 */
public class LogComparator implements Comparator<LogInfo>{
	
	@Override
	public int compare(LogInfo log1, LogInfo log2) {
		
		if ((log1 == null) || (log2 == null) || (log1.getLogName() == null) || (log2.getLogName() == null))
			return 0;

		try {
			Calendar c1 = Calendar.getInstance();
			// A new formatter is built on each call, so no SimpleDateFormat instance is shared
			// between comparisons.
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd_HHmmss");
			c1.setTime(sdf1.parse(log1.getLogName()));

			Calendar c2 = Calendar.getInstance();
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd_HHmmss");
			c2.setTime(sdf2.parse(log2.getLogName()));

			Long val1 = new Long(c1.getTimeInMillis());
			Long val2 = new Long(c2.getTimeInMillis());
			// Comparing the second time with the first gives a negative result when log1 is later,
			// so later logs sort first.
			return val2.compareTo(val1);

				
		} catch (ParseException e) {
			return 0;
		} catch(NullPointerException npe){
			return 0;
		} catch(IllegalArgumentException ie){
			return 0;
		}
	}
}
