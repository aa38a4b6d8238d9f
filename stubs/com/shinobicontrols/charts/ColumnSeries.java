// Stand-in for com.shinobicontrols.charts.ColumnSeries (ShinobiCharts for Android, not served by any registry):
// drawn as one bar per point, from zero to its value.
package com.shinobicontrols.charts;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

public class ColumnSeries extends Series<ColumnSeriesStyle> {

	public ColumnSeries() {
		super(new ColumnSeriesStyle());
	}

	@Override
	int color(int chartColor) {
		return or(style.areaColor, chartColor);
	}

	@Override
	void draw(Canvas c, Paint p, Rect plot, Axis<?> x, Axis<?> y, int chartColor, float d) {
		DataAdapter<?, ?> data = getDataAdapter();
		if (data == null || data.isEmpty() || x == null || y == null)
			return;
		int n = data.size();
		float[] xs = new float[n];
		float gap = plot.width() / (2f * n);
		for (int i = 0; i < n; i++) {
			xs[i] = x.pixel(data.get(i).getX());
			if (i > 0 && Math.abs(xs[i] - xs[i - 1]) > 0)
				gap = Math.min(gap, Math.abs(xs[i] - xs[i - 1]));
		}
		float half = Math.max(1, gap * 0.4f);
		float base = Math.max(plot.top, Math.min(plot.bottom, y.pixel(0d)));
		int top = color(chartColor);
		p.setStyle(Paint.Style.FILL);
		p.setColor(top);
		if (style.fillStyle == SeriesStyle.FillStyle.GRADIENT)
			p.setShader(new LinearGradient(0, plot.top, 0, plot.bottom, top, or(style.areaColorGradient, top), Shader.TileMode.CLAMP));
		for (int i = 0; i < n; i++) {
			float py = y.pixel(data.get(i).getY());
			c.drawRect(xs[i] - half, Math.min(py, base), xs[i] + half, Math.max(py, base), p);
		}
		p.setShader(null);
	}
}
