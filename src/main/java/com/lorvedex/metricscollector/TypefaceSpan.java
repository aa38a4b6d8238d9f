package com.lorvedex.metricscollector;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets text in a font shipped in the app's assets (assets/fonts/&lt;name&gt;).
 */
public class TypefaceSpan extends MetricAffectingSpan {

	private final Typeface mTypeface;

	public TypefaceSpan(Context context, String typefaceName) {
		mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + typefaceName);
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		p.setTypeface(mTypeface);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setTypeface(mTypeface);
	}
}
