// Stand-in for com.shinobicontrols.charts.ShinobiChart (ShinobiCharts for Android, not served by any registry):
// a plain android View that keeps its axes and series and draws them (lines, bars, pie sectors) scaled to the axes.
// A tap on a point of a POINT_SINGLE series toggles its selection and tells the selection listener; a drag moves
// the x axis' shown range.
package com.shinobicontrols.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ShinobiChart extends View {

	public interface OnCrosshairActivationStateChangedListener {
		void onCrosshairActivationStateChanged(ShinobiChart chart);
	}

	public interface OnTrackingInfoChangedForCrosshairListener {
		void onTrackingInfoChanged(Crosshair crosshair, DataPoint<?, ?> dataPoint, DataPoint<?, ?> pixelPoint,
				DataPoint<?, ?> nearestPoint);
	}

	public interface OnSeriesSelectionListener {
		void onSeriesSelectionStateChanged(Series<?> series);

		void onPointSelectionStateChanged(Series<?> series, int index);
	}

	static final int[] PALETTE = {Color.rgb(26, 96, 164), Color.rgb(255, 115, 2), Color.rgb(60, 160, 60),
			Color.rgb(200, 40, 40), Color.rgb(130, 80, 170), Color.rgb(120, 120, 120)};

	private final List<Series<?>> series = new ArrayList<Series<?>>();
	private final Legend legend = new Legend();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private Axis<?> xAxis, yAxis;
	private String title;
	private OnSeriesSelectionListener selectionListener;
	private float downX, downY, lastX;

	public ShinobiChart(Context context) {
		super(context);
		density = context.getResources().getDisplayMetrics().density;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setXAxis(Axis<?> axis) {
		axis.chart = this;
		axis.horizontal = true;
		xAxis = axis;
	}

	public void setYAxis(Axis<?> axis) {
		axis.chart = this;
		axis.horizontal = false;
		yAxis = axis;
	}

	public Axis<?> getXAxis() {
		return xAxis;
	}

	public Axis<?> getYAxis() {
		return yAxis;
	}

	public void addSeries(Series<?> s) {
		s.chart = this;
		series.add(s);
	}

	public void removeSeries(Series<?> s) {
		if (series.remove(s))
			s.chart = null;
		postInvalidate();
	}

	public List<Series<?>> getSeries() {
		return series;
	}

	public Legend getLegend() {
		return legend;
	}

	public void setOnSeriesSelectionListener(OnSeriesSelectionListener listener) {
		this.selectionListener = listener;
	}

	public void redrawChart() {
		invalidate();
	}

	/** The plot area, inside the room left for the title, axis labels and axis titles. */
	public Rect getCanvasRect() {
		float d = density;
		int top = (int) ((title != null ? 28 : 8) * d);
		if (xAxis == null || yAxis == null)
			return new Rect((int) (8 * d), top, getWidth() - (int) (8 * d), getHeight() - (int) (8 * d));
		return new Rect((int) (56 * d), top, getWidth() - (int) (12 * d), getHeight() - (int) (36 * d));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float d = density;
		canvas.drawColor(Color.WHITE);
		Rect plot = getCanvasRect();
		paint.setShader(null);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(d);
		paint.setTextSize(12 * d);
		paint.setColor(Color.DKGRAY);
		if (title != null)
			canvas.drawText(title, getWidth() / 2f - paint.measureText(title) / 2, 18 * d, paint);
		boolean axes = xAxis != null && yAxis != null;
		if (axes) {
			xAxis.layout(plot);
			yAxis.layout(plot);
			canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
			canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
			xAxis.draw(canvas, paint, d);
			yAxis.draw(canvas, paint, d);
		}
		canvas.save();
		canvas.clipRect(plot);
		for (int i = 0; i < series.size(); i++)
			series.get(i).draw(canvas, paint, plot, xAxis, yAxis, PALETTE[i % PALETTE.length], d);
		canvas.restore();
		if (legend.visibility == View.VISIBLE)
			drawLegend(canvas, plot, d);
	}

	private void drawLegend(Canvas canvas, Rect plot, float d) {
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(11 * d);
		float width = 0;
		for (Series<?> s : series)
			if (s.shownInLegend && s.title != null)
				width = Math.max(width, paint.measureText(s.title));
		float x = legend.position == Legend.Position.TOP_LEFT ? plot.left + 6 * d : plot.right - width - 22 * d;
		float y = plot.top + 4 * d;
		for (int i = 0; i < series.size(); i++) {
			Series<?> s = series.get(i);
			if (!s.shownInLegend || s.title == null)
				continue;
			paint.setColor(s.color(PALETTE[i % PALETTE.length]));
			canvas.drawRect(x, y + 2 * d, x + 10 * d, y + 12 * d, paint);
			paint.setColor(Color.DKGRAY);
			canvas.drawText(s.title, x + 14 * d, y + 11 * d, paint);
			y += 15 * d;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = e.getX();
			downY = e.getY();
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (xAxis != null && yAxis != null && e.getPointerCount() == 1) {
				xAxis.layout(getCanvasRect());
				xAxis.pan(e.getX() - lastX);
				invalidate();
			}
			lastX = e.getX();
			break;
		case MotionEvent.ACTION_UP:
			if (Math.hypot(e.getX() - downX, e.getY() - downY) < 10 * density)
				selectNearest(e.getX(), e.getY());
			break;
		default:
			break;
		}
		return true;
	}

	/** Toggles the selection of the point nearest to (x, y), within 40 dp, on a POINT_SINGLE series. */
	private void selectNearest(float x, float y) {
		if (xAxis == null || yAxis == null)
			return;
		Rect plot = getCanvasRect();
		xAxis.layout(plot);
		yAxis.layout(plot);
		Series<?> best = null;
		int bestIndex = -1;
		double bestDistance = 40 * density;
		for (Series<?> s : series) {
			DataAdapter<?, ?> data = s.getDataAdapter();
			if (s.selectionMode != Series.SelectionMode.POINT_SINGLE || data == null)
				continue;
			for (int i = 0; i < data.size(); i++) {
				double dist = Math.hypot(xAxis.pixel(data.get(i).getX()) - x, yAxis.pixel(data.get(i).getY()) - y);
				if (dist < bestDistance) {
					bestDistance = dist;
					best = s;
					bestIndex = i;
				}
			}
		}
		if (best == null)
			return;
		int old = best.selectedIndex;
		if (old >= 0) {
			best.selectedIndex = -1;
			if (selectionListener != null)
				selectionListener.onPointSelectionStateChanged(best, old);
		}
		if (old != bestIndex) {
			best.selectedIndex = bestIndex;
			if (selectionListener != null)
				selectionListener.onPointSelectionStateChanged(best, bestIndex);
		}
		invalidate();
	}
}
