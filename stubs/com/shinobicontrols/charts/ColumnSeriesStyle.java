// Stand-in for com.shinobicontrols.charts.ColumnSeriesStyle (ShinobiCharts for Android, not served by any registry).
package com.shinobicontrols.charts;

public class ColumnSeriesStyle extends SeriesStyle {
}
