/*
 * Builds two frame-rate charts and fills them as series arrive. One is a time chart of FPS values
 * with a median line and a 60 FPS reference line. The other is a distribution chart with FPS on
 * the x axis, a percent y axis, and the median marked. A loader thread hands each series to
 * loadChart by number, and that method posts the styling work to the UI thread and blocks on a
 * one-shot latch until the work is done, so pieces are added one at a time. After four recognized
 * calls it fills two summary text views and notifies the listener, and animateCharts then replays
 * a drag on the time chart and a synthetic pinch on the distribution chart.
 */
package com.lorvedex.metricscollector.chart;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.activities.ChartActivity;
import com.lorvedex.metricscollector.interfaces.ChartsDataLoadedListener;
import com.lorvedex.metricscollector.interfaces.PageChart;
import com.lorvedex.metricscollector.utils.GenUtils;
import com.lorvedex.metricscollector.utils.MathUtil;
import com.shinobicontrols.charts.ChartFragment;
import com.shinobicontrols.charts.Crosshair;
import com.shinobicontrols.charts.DataPoint;
import com.shinobicontrols.charts.DateRange;
import com.shinobicontrols.charts.DateTimeAxis;
import com.shinobicontrols.charts.LineSeries;
import com.shinobicontrols.charts.LineSeriesStyle;
import com.shinobicontrols.charts.NumberAxis;
import com.shinobicontrols.charts.NumberRange;
import com.shinobicontrols.charts.PointStyle;
import com.shinobicontrols.charts.SeriesStyle;
import com.shinobicontrols.charts.ShinobiChart;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

/**
 * FPS data chart class
 */
public class FPSDataChart implements PageChart, ShinobiChart.OnCrosshairActivationStateChangedListener, ShinobiChart.OnTrackingInfoChangedForCrosshairListener {
	
	/**
	 * Cast from the Activity passed to the constructor, so that activity must be a ChartActivity
	 * or construction throws ClassCastException; it also supplies getFpsData for the summary
	 * values.
	 */
	private ChartActivity parentActivity;
	/**
	 * Becomes true only in the branch of loadChart that runs once the fourth recognized call has
	 * been counted.
	 */
	private boolean chartsLoaded = false;
	private ChartsDataLoadedListener listener;
	
	private RelativeLayout fpsLinLayoutChart;
	private LinearLayout deviationLinLayoutChart;
	
	private ChartFragment fpsValuesChartFragment;	
	private ShinobiChart fpsValuesChart;
	
	private ChartFragment fpsDeviationChartFragment;
	private ShinobiChart fpsDeviationChart;
	
	private LineSeries fpsSeries;
	private LineSeries [] fpsDeviationSeries;
	private LineSeries fpsMedianOnDeviationSeries;
	private LineSeries [] fpsMedianSeries;
	
	/**
	 * Incremented once per loadChart call with chart number 10, 11, 12 or 14, even when the series
	 * is null, and a repeated number counts again.
	 */
	private int counterChartsLoaded = 0;
	
	private TextView fpsMedianText;
	private TextView deviationPercentageText;
	/**
	 * Written on the loader thread in loadChart and read inside the UI runnable posted right
	 * after, so both must be set before that post.
	 */
	private int fpsMedian;
	private double percentageAroundMedian;
	
	/**
	 * One latch per chart piece, each created just before its UI task is posted and counted down
	 * at the end of that task.
	 */
	private CountDownLatch latch1, latch2, latch3, latch4; 
	
	/**
	 * Looks up views and chart fragments by id and calls getShinobiChart at once, so the fragments
	 * must already be attached when this runs.
	 */
	public FPSDataChart(Activity activity, FragmentManager fm, ChartsDataLoadedListener listener) {
		parentActivity = (ChartActivity) activity;
		this.listener = listener;
		
		fpsLinLayoutChart = (RelativeLayout) parentActivity.findViewById(R.id.fpslinlayoutchart);
		deviationLinLayoutChart = (LinearLayout) parentActivity.findViewById(R.id.fpslinlayoutchart2);
		
		fpsValuesChartFragment = (ChartFragment) fm.findFragmentById(R.id.fpschart);
		fpsValuesChart = fpsValuesChartFragment.getShinobiChart();
		
		fpsDeviationChartFragment = (ChartFragment) fm.findFragmentById(R.id.fpsdeviationchart);
		fpsDeviationChart = fpsDeviationChartFragment.getShinobiChart();
		
		fpsMedianText = (TextView)parentActivity.findViewById(R.id.fps_median_info);
		deviationPercentageText = (TextView)parentActivity.findViewById(R.id.fps_distribution_perc);
	}
	
	@Override
	public void loadChart(int chartNum, Object series) {
		// Chart numbers used: 10 is the FPS value series, 14 the distribution pair, 11 the median
		// and 60 FPS pair, 12 the median marker. Any other number adds nothing but still reaches
		// the count check below.
		if (chartNum == 10) {
			fpsSeries = (LineSeries) series;
			if (fpsSeries != null) {
				latch1 = new CountDownLatch(1);
				parentActivity.runOnUiThread(new Runnable() {
					public void run() {
						fpsChartLoaded(fpsSeries);
					}
				});
			}
			
			// With a null series no task is posted, so the latch is either still null and skipped,
			// or left from an earlier call and already at zero, and the wait returns at once.
			if(latch1 != null){
				try {
					// On a background thread this blocks until the posted task counts down. On the
					// UI thread, runOnUiThread runs the task immediately, so the latch is already
					// zero here.
					latch1.await();
				} catch (InterruptedException e) {
					// An interrupt only prints the trace, and the piece is still counted below as
					// loaded.
					e.printStackTrace();
				}
			}
			
			counterChartsLoaded++;
		}
		else if (chartNum == 14) {
			// The distribution data must arrive as an array of two LineSeries, because
			// fpsDeviationChartLoaded indexes 0 and 1.
			fpsDeviationSeries = (LineSeries[]) series;
			if (fpsDeviationSeries != null) {
				latch2 = new CountDownLatch(1);
				parentActivity.runOnUiThread(new Runnable() {
					public void run() {
						fpsDeviationChartLoaded(fpsDeviationSeries);
					}
				});
			}
			
			if(latch2 != null){
				try {
					latch2.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			counterChartsLoaded++;
		}
		else if (chartNum == 11) {
			fpsMedianSeries = (LineSeries[]) series;
			if (fpsMedianSeries != null) {
				latch3 = new CountDownLatch(1);
				parentActivity.runOnUiThread(new Runnable() {
					public void run() {
						fpsMedianChartLoaded(fpsMedianSeries);
					}
				});
			}
			
			if(latch3 != null){
				try {
					latch3.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			counterChartsLoaded++;
		}
		else if (chartNum == 12) {
			fpsMedianOnDeviationSeries = (LineSeries) series;
			if (fpsMedianOnDeviationSeries != null) {
				latch4 = new CountDownLatch(1);
				parentActivity.runOnUiThread(new Runnable() {
					public void run() {
						fpsMedianOnDeviationChartLoaded(fpsMedianOnDeviationSeries);
					}
				});
			}
			
			if(latch4 != null){
				try {
					latch4.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			counterChartsLoaded++;
		}
		
		// Runs only when the counter equals exactly four, so a fifth recognized call finds five
		// and skips the summary.
		if(counterChartsLoaded == 4){
			fpsMedian = parentActivity.getFpsData().getsFPSmedian();
			
			// A median of zero or less is treated as unusable, and the percentage is forced to 0,
			// which the UI shows as the not-available text.
			if(fpsMedian > 0){
				// MathUtil derives the share of samples near the median from the deviation map;
				// the two 20 arguments are passed as given.
				percentageAroundMedian = MathUtil.percentageAroundMedFPS(parentActivity.getFpsData().getsFPSDevMap(), fpsMedian, 20, 20);
			}else{
				percentageAroundMedian = 0;
			}
			
			// The text views are changed only on the UI thread, so the update is posted instead of
			// done on the loader thread.
			parentActivity.runOnUiThread(new Runnable() {
				public void run() {
					fpsMedianText.setText(parentActivity.getString(R.string.dash_med_fps) + ": " + fpsMedian);
					fpsMedianText.setTypeface(null, Typeface.BOLD);
							
					String percentageString;
					if(percentageAroundMedian > 0){
						// The "#" pattern keeps no decimals, so 83.6 is shown as "84%".
						percentageString = new DecimalFormat("#").format(percentageAroundMedian) + "%";
					}else{
						percentageString = parentActivity.getString(R.string.not_av);
					}
							
					deviationPercentageText.setText(parentActivity.getString(R.string.percent_around_fps) + ": " + percentageString);
				}
			});
			
			// The flag and the listener call happen on the loader thread, possibly before the
			// posted text update has run.
			chartsLoaded = true;
			listener.chartsLoaded(9);
		}
	}

	@Override
	public boolean areChartsLoaded() {
		return chartsLoaded;
	}
	
	/**
	 * Representing the FPS data chart in the UI.
	 * 
	 * @param fpsSeries - Data of the chart.
	 */
	private void fpsChartLoaded(LineSeries fpsSeries) {
		// A null chart skips all styling, but the latch below is still released.
		if (fpsValuesChart != null) {
			// The y axis is fixed at 0 to 70, leaving room above the 60 FPS reference line.
			NumberRange yRange = new NumberRange(0.0, 70.0);
			DateTimeAxis xAxis = new DateTimeAxis();
			NumberAxis yAxis = new NumberAxis(yRange);
			
			GenUtils.stylechart(fpsValuesChart, yAxis , xAxis, parentActivity.getString(R.string.framerate_chart_title), parentActivity.getString(R.string.fps), parentActivity.getString(R.string.timeinmins));
			GenUtils.setLegendOnChart(fpsValuesChart,true);
			
			fpsSeries.setTitle("FPS");
			fpsSeries.setCrosshairEnabled(true);
			
			LineSeriesStyle lineSeriesStyle = (LineSeriesStyle) fpsSeries.getStyle();
			// Doubles whatever width the style currently has, so styling the same series twice
			// would make it four times as wide.
			lineSeriesStyle.setLineWidth(lineSeriesStyle.getLineWidth()*2);
			
			fpsValuesChart.addSeries(fpsSeries);
			
			GenUtils.updateDateFormatSessionLongerOneHour(xAxis);
			
			// X values are dates measured in milliseconds, and the data range is read after
			// addSeries so it reflects this series. If data runs past 50,000 ms, only the first 50
			// seconds are shown: a 180,000 ms session opens on the window from 1 ms to 50,000 ms.
			if(((DateRange)xAxis.getDataRange()).getMaximum().getTime() > 50 * 1000){
				xAxis.requestCurrentDisplayedRange(new Date(1),new Date(50 * 1000));
			}
			
			fpsValuesChart.redrawChart();
		}
		
		// Counted down outside the null check, so loadChart's await always gets released when this
		// method completes.
		latch1.countDown();
	}

	/**
	 * Representing the FPS median chart in the UI.
	 * 
	 * @param fpsMedianSeries - Data of the chart.
	 */
	private void fpsMedianChartLoaded(LineSeries [] fpsMedianSeries) {
		// Expects two series: index 0 is the median line in orange, and index 1 is the green 60
		// FPS line. Both go onto the value chart, not the distribution chart.
		if (fpsValuesChart != null) {
		 	fpsMedianSeries[0].setTitle("FPS Median");
			LineSeriesStyle fpsMedianStyle = (LineSeriesStyle) fpsMedianSeries[0].getStyle();
			fpsMedianStyle.setLineColor(Color.rgb(215, 115, 2));
			fpsMedianStyle.setLineWidth(fpsMedianStyle.getLineWidth()*2);
			fpsValuesChart.addSeries(fpsMedianSeries[0]);
			
		 	fpsMedianSeries[1].setTitle("60 FPS");
		 	((LineSeriesStyle) fpsMedianSeries[1].getStyle()).setLineColor(Color.GREEN);
		 	fpsValuesChart.addSeries(fpsMedianSeries[1]);
			
			fpsValuesChart.redrawChart();
		}
		// Releases the thread waiting in loadChart for chart number 11.
		latch3.countDown();
	}
	
	/**
	 * Representing the FPS median on the deviation chart in the UI.
	 * 
	 * @param fpsMedianOnDeviationSeries - Data of the chart.
	 */
	private void fpsMedianOnDeviationChartLoaded(LineSeries fpsMedianOnDeviationSeries) {
		if(fpsDeviationChart != null) {
			 fpsMedianOnDeviationSeries.setTitle("FPS Median");
			 
			LineSeriesStyle lineSeriesStyle = (LineSeriesStyle) fpsMedianOnDeviationSeries.getStyle();
			lineSeriesStyle.setLineColor(Color.GRAY);
			lineSeriesStyle.setLineWidth(lineSeriesStyle.getLineWidth()*2);		        
		        
			PointStyle pointStyle = lineSeriesStyle.getPointStyle();
			pointStyle.setPointsShown(true);
			pointStyle.setRadius(5);
			pointStyle.setColor(Color.GRAY);
			pointStyle.setInnerColor(Color.rgb(255, 215, 2));
		        
			fpsDeviationChart.addSeries(fpsMedianOnDeviationSeries);
			
			// The median is taken as the x value of the first data point, which must be an Integer
			// or the cast throws. An empty series leaves 0 and skips re-centring.
			int fpsMedianFromSeries = 0;
		        
		    if(!fpsMedianOnDeviationSeries.getDataAdapter().isEmpty()){
		    	fpsMedianFromSeries = (Integer) fpsMedianOnDeviationSeries.getDataAdapter().get(0).getX();			        
			}
		        
			NumberRange xAxisRange = (NumberRange) fpsDeviationChart.getXAxis().getDataRange();
			// Half the span of the x data range: data from 20 to 80 gives 30.
			double xDifferenceRange = (double) (xAxisRange.getMaximum() - xAxisRange.getMinimum())/2;
				
			// If every point sits on one x value the span is zero and the window would be empty,
			// so a half-width of 1 is used: a median of 60 then shows 59 to 61.
			if(xDifferenceRange == 0){
				xDifferenceRange = 1;
			}
			    
			// Centre the visible range on the median value
			if(fpsMedianFromSeries > 0){
				NumberAxis xAxis = (NumberAxis) fpsDeviationChart.getXAxis();			    	
					Double startRange = fpsMedianFromSeries - xDifferenceRange;
					Double endRange = fpsMedianFromSeries + xDifferenceRange;		
					// The default and displayed ranges get the same window around the median: a
					// median of 55 with half-width 30 gives 25 to 85.
					xAxis.setDefaultRange(new NumberRange(startRange,endRange));
					xAxis.requestCurrentDisplayedRange(startRange, endRange);
			}
			    
			fpsDeviationChart.redrawChart();		       		        
	        }
			// Released even when the distribution chart is null, so the waiting loader thread
			// continues.
			latch4.countDown();
	}
	
	/**
	 * Representing the FPS distribution chart in the UI.
	 * 
	 * @param fpsDeviationSeries - Data of the chart.
	 */
	private void fpsDeviationChartLoaded(LineSeries[] fpsDeviationSeries) {
		if(fpsDeviationChart != null){
			// The y axis tops out at 105 so that a peak at 100 percent is not drawn against the
			// top edge.
			NumberRange yRange = new NumberRange(0.0, 105.0);
			NumberAxis xAxis = new NumberAxis();
		    NumberAxis yAxis = new NumberAxis(yRange);
		        
			GenUtils.stylechart(fpsDeviationChart, yAxis, xAxis, parentActivity.getString(R.string.framerate_distr), "% " + parentActivity.getString(R.string.percent_on_fps), parentActivity.getString(R.string.fps) + " (FPS)");
			GenUtils.setLegendOnChart(fpsDeviationChart,true);
   
			fpsDeviationSeries[0].setTitle(parentActivity.getString(R.string.fps_distr_around_med));
			fpsDeviationSeries[0].setCrosshairEnabled(true);
			// The second series gets the same fill but is kept out of the legend, so the legend
			// lists a single entry for the filled area.
			fpsDeviationSeries[1].setShownInLegend(false);
		    	
			LineSeriesStyle lineSeriesStyle = (LineSeriesStyle) fpsDeviationSeries[0].getStyle();		        		        
		        
			// The same blue fills above and below the baseline, fading from alpha 179 to fully
			// opaque.
			lineSeriesStyle.setFillStyle(SeriesStyle.FillStyle.GRADIENT);
			lineSeriesStyle.setAreaLineColor(Color.argb(179, 26, 96, 164));
			lineSeriesStyle.setAreaColor(Color.argb(179, 26, 96, 164));
			lineSeriesStyle.setAreaColorBelowBaseline(Color.argb(179, 26, 96, 164));			
			lineSeriesStyle.setAreaColorGradient(Color.argb(255, 26, 96, 164));
			lineSeriesStyle.setAreaColorGradientBelowBaseline(Color.argb(255, 26, 96, 164));

			LineSeriesStyle invisiblelineSeriesStyle = (LineSeriesStyle) fpsDeviationSeries[1].getStyle();

			invisiblelineSeriesStyle.setFillStyle(SeriesStyle.FillStyle.GRADIENT);
			invisiblelineSeriesStyle.setAreaLineColor(Color.argb(179, 26, 96, 164));
			invisiblelineSeriesStyle.setAreaColor(Color.argb(179, 26, 96, 164));			
			invisiblelineSeriesStyle.setAreaColorGradient(Color.argb(255, 26, 96, 164));
			invisiblelineSeriesStyle.setAreaColorBelowBaseline(Color.argb(179, 26, 96, 164));
			invisiblelineSeriesStyle.setAreaColorGradientBelowBaseline(Color.argb(255, 26, 96, 164));			
		        		        
			fpsDeviationChart.addSeries(fpsDeviationSeries[0]);
			fpsDeviationChart.addSeries(fpsDeviationSeries[1]);

			fpsDeviationChart.redrawChart();						
		}
		// Releases the thread waiting in loadChart for chart number 14.
		latch2.countDown();
	}

	@Override
	public void animateCharts() {
		//drag gesture
		if (fpsValuesChart != null){
			// Each gesture runs only when its chart exists. Touch events are dispatched directly
			// to views, so this belongs on the UI thread.
			GenUtils.dragOnChart(fpsLinLayoutChart, fpsValuesChart);
		}
		
		//zoom gesture
		if(fpsDeviationChart != null){
			generateZoomGesture(deviationLinLayoutChart, fpsDeviationChart);
		}
	}
	
	// Simulates a two-finger pinch towards the chart centre
	private void generateZoomGesture(LinearLayout view, ShinobiChart chart){		
		// All events of one gesture share this down time, while the event time advances with the
		// moves.
		long downTime = SystemClock.uptimeMillis();
		long eventTime = SystemClock.uptimeMillis();

		// The first finger starts 100 px right of and below the canvas centre, the second 100 px
		// left of and above it, and both end at the centre.
		float x1 = chart.getCanvasRect().centerX() + 100;
		float y1 = chart.getCanvasRect().centerY() + 100;

		float x2 = chart.getCanvasRect().centerX() - 100;
		float y2 = chart.getCanvasRect().centerY() - 100;
		
		float endPointX1 = chart.getCanvasRect().centerX();
		float endPointY1 = chart.getCanvasRect().centerY();
		
		float endPointX2 = chart.getCanvasRect().centerX();
		float endPointY2 = chart.getCanvasRect().centerY();
		
		MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[2];
		MotionEvent.PointerCoords pointerCoord1 = new MotionEvent.PointerCoords();
		MotionEvent.PointerCoords pointerCoord2 = new MotionEvent.PointerCoords();
		pointerCoord1.x = x1;
		pointerCoord1.y = y1;
		pointerCoord1.pressure = 1;
		pointerCoord1.size = 1;
		pointerCoord2.x = x2;
		pointerCoord2.y = y2;
		pointerCoord2.pressure = 1;
		pointerCoord2.size = 1;
		pointerCoords[0] = pointerCoord1;
		pointerCoords[1] = pointerCoord2;
		
		MotionEvent.PointerProperties[] pointerPropertiesArray = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerProperties pointerProperties1 = new MotionEvent.PointerProperties();
		MotionEvent.PointerProperties pointerProperties2 = new MotionEvent.PointerProperties();
		pointerProperties1.id = 0;
		pointerProperties1.toolType = MotionEvent.TOOL_TYPE_FINGER;
		pointerProperties2.id = 1;
		pointerProperties2.toolType = MotionEvent.TOOL_TYPE_FINGER;
		pointerPropertiesArray[0] = pointerProperties1;
		pointerPropertiesArray[1] = pointerProperties2;
		
        // The first event reports one pointer, so only the first entries of the arrays are used.
        MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 1, pointerPropertiesArray, pointerCoords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(motionEvent);  	        
       
        motionEvent.recycle();
        // The second finger goes down with its index, 1, shifted into the action's pointer-index
        // bits and added to ACTION_POINTER_DOWN.
        motionEvent = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), (pointerProperties2.id << MotionEvent.ACTION_POINTER_INDEX_SHIFT) + MotionEvent.ACTION_POINTER_DOWN, 2, pointerPropertiesArray, pointerCoords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(motionEvent); 
        
        // Each step is one hundredth of the distance: (centre - (centre + 100)) / 100 is -1 px for
        // finger one and +1 px for finger two, so 100 moves bring both to the centre.
        float stepX1 = (endPointX1 - x1) / 100;
        float stepY1 = (endPointY1 - y1) / 100;
        float stepX2 = (endPointX2 - x2) / 100;
        float stepY2 = (endPointY2 - y2) / 100;
        
        for(int i =0; i<100; i++){
        	// Event time advances 10 ms per move, so the pinch spans 1 second of event time; the
        	// shared coordinate objects are moved in place before each new event is obtained.
        	eventTime+= 10;
        	pointerCoords[0].x += stepX1;
        	pointerCoords[0].y += stepY1;
        	pointerCoords[1].x += stepX2;
        	pointerCoords[1].y += stepY2;
        	
        	// The previous event is recycled before being replaced, so each obtained event goes
        	// back to the pool once.
        	motionEvent.recycle();
        	motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, 2, pointerPropertiesArray, pointerCoords, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(motionEvent);	            
        }       
             
        motionEvent.recycle();
        // Lifts the second finger first, then the first finger, mirroring the order in which they
        // went down.
        motionEvent = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), (pointerProperties2.id << MotionEvent.ACTION_POINTER_INDEX_SHIFT) + MotionEvent.ACTION_POINTER_UP, 2, pointerPropertiesArray, pointerCoords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(motionEvent);  
        
        motionEvent.recycle();
        motionEvent = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, pointerPropertiesArray, pointerCoords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(motionEvent);  
        
        // Recycles the final ACTION_UP event, which nothing else uses after dispatch.
        motionEvent.recycle();        
    }

	/**
	 * Left empty: a change in crosshair activation triggers no work in this class.
	 */
	@Override
	public void onCrosshairActivationStateChanged(ShinobiChart chart) {		
	}

	/**
	 * Left empty: crosshair tracking updates are received but not used here.
	 */
	@Override
	public void onTrackingInfoChanged(Crosshair crosshair, DataPoint<?, ?> point, DataPoint<?, ?> point2, DataPoint<?, ?> baseDataPoint) {		
	}
}
