// Stand-in for com.shinobicontrols.charts.Crosshair (ShinobiCharts for Android, not served by any registry):
// only passed to the crosshair tracking listener, which nothing here calls.
package com.shinobicontrols.charts;

public class Crosshair {
}
