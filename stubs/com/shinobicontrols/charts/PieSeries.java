// Stand-in for com.shinobicontrols.charts.PieSeries (ShinobiCharts for Android, not served by any registry):
// drawn as one sector per point (x is the label, y the share), in the style's flavour colours.
package com.shinobicontrols.charts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class PieSeries extends Series<PieSeriesStyle> {

	public PieSeries() {
		super(new PieSeriesStyle());
	}

	@Override
	int color(int chartColor) {
		return chartColor;
	}

	@Override
	void draw(Canvas c, Paint p, Rect plot, Axis<?> x, Axis<?> y, int chartColor, float d) {
		DataAdapter<?, ?> data = getDataAdapter();
		double total = 0;
		for (int i = 0; data != null && i < data.size(); i++)
			total += Math.max(0, Axis.value(data.get(i).getY()));
		if (!(total > 0))
			return;
		float r = Math.min(plot.width(), plot.height()) / 2f;
		RectF oval = new RectF(plot.centerX() - r, plot.centerY() - r, plot.centerX() + r, plot.centerY() + r);
		int[] colors = style.flavorColors != null && style.flavorColors.length > 0 ? style.flavorColors : ShinobiChart.PALETTE;
		float start = -90;
		p.setStyle(Paint.Style.FILL);
		for (int i = 0; i < data.size(); i++) {
			float sweep = (float) (360 * Math.max(0, Axis.value(data.get(i).getY())) / total);
			p.setColor(colors[i % colors.length]);
			c.drawArc(oval, start, sweep, true, p);
			if (style.labelsShown) {
				double mid = Math.toRadians(start + sweep / 2);
				String label = String.valueOf(data.get(i).getX());
				p.setColor(0xff000000);
				c.drawText(label, (float) (plot.centerX() + 0.6 * r * Math.cos(mid)) - p.measureText(label) / 2,
						(float) (plot.centerY() + 0.6 * r * Math.sin(mid)), p);
			}
			start += sweep;
		}
	}
}
