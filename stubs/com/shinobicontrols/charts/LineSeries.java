// Stand-in for com.shinobicontrols.charts.LineSeries (ShinobiCharts for Android, not served by any registry):
// drawn as a line through its points, optionally filled down to zero and with marked points.
package com.shinobicontrols.charts;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;

public class LineSeries extends Series<LineSeriesStyle> {

	public LineSeries() {
		super(new LineSeriesStyle());
	}

	@Override
	int color(int chartColor) {
		boolean filled = style.fillStyle != SeriesStyle.FillStyle.NONE;
		return or(filled && style.areaLineColor != 0 ? style.areaLineColor : style.lineColor, chartColor);
	}

	@Override
	void draw(Canvas c, Paint p, Rect plot, Axis<?> x, Axis<?> y, int chartColor, float d) {
		DataAdapter<?, ?> data = getDataAdapter();
		if (data == null || data.isEmpty() || x == null || y == null)
			return;
		int n = data.size();
		float[] xs = new float[n], ys = new float[n];
		Path line = new Path();
		for (int i = 0; i < n; i++) {
			xs[i] = x.pixel(data.get(i).getX());
			ys[i] = y.pixel(data.get(i).getY());
			if (i == 0)
				line.moveTo(xs[i], ys[i]);
			else
				line.lineTo(xs[i], ys[i]);
		}
		if (style.fillStyle != SeriesStyle.FillStyle.NONE) {
			float base = Math.max(plot.top, Math.min(plot.bottom, y.pixel(0d)));
			Path area = new Path(line);
			area.lineTo(xs[n - 1], base);
			area.lineTo(xs[0], base);
			area.close();
			int top = or(style.areaColor, chartColor);
			p.setStyle(Paint.Style.FILL);
			p.setColor(top);
			if (style.fillStyle == SeriesStyle.FillStyle.GRADIENT)
				p.setShader(new LinearGradient(0, plot.top, 0, plot.bottom, top, or(style.areaColorGradient, top), Shader.TileMode.CLAMP));
			c.drawPath(area, p);
			p.setShader(null);
		}
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(style.lineWidth * d);
		p.setColor(color(chartColor));
		c.drawPath(line, p);
		PointStyle ps = style.pointStyle;
		if (ps.pointsShown) {
			p.setStyle(Paint.Style.FILL);
			for (int i = 0; i < n; i++) {
				p.setColor(or(ps.color, color(chartColor)));
				c.drawCircle(xs[i], ys[i], ps.radius * d, p);
				if (ps.innerColor != 0) {
					p.setColor(ps.innerColor);
					c.drawCircle(xs[i], ys[i], ps.innerRadius * d, p);
				}
			}
		}
	}
}
