// Stand-in for com.shinobicontrols.charts.DateTimeAxis (ShinobiCharts for Android, not served by any registry):
// an axis of Date values; the charts here put times from the session start on it, so labels read minutes:seconds.
package com.shinobicontrols.charts;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeAxis extends Axis<Date> {
	private Format labelFormat;

	public DateTimeAxis() {
		SimpleDateFormat format = new SimpleDateFormat("mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		labelFormat = format;
	}

	public void setLabelFormat(Format labelFormat) {
		this.labelFormat = labelFormat;
	}

	@Override
	Range<Date> range(double min, double max) {
		return new DateRange(new Date((long) min), new Date((long) max));
	}

	@Override
	String label(double value) {
		return labelFormat.format(new Date((long) value));
	}
}
