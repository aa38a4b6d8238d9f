/*
 * Shows the terms of service by reading the raw resource named tos_page, parsing it as HTML into a
 * TextView inflated from the tos layout, and adding it to the page's ScrollView inside a vertical
 * LinearLayout. LinkMovementMethod makes the links in the text tappable. Any exception while
 * reading or building the views is logged, and the scroll view then stays empty.
 */
package com.lorvedex.metricscollector.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvedex.metricscollector.R;

import java.io.InputStream;

/**
 * Displays the Terms of Service as scrollable text.
 */
public class TermsOfServiceActivity extends BaseNavigationDrawerActivity{


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base layout must be in place before populate looks up the scroll view.
		setView(R.layout.basic_info_page);
		populate();
	}
	
	/**
	 * Populates the ScrollView with the text read from the raw resource tos_page
	 */
	private void populate(){
		try {
			LinearLayout horz = new LinearLayout(this);
			ScrollView sv = (ScrollView) findViewById(R.id.scrollview);

			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = li.inflate(R.layout.tos, null, false);
			// The resource is found by name at run time; if it is missing, getIdentifier returns
			// 0, openRawResource throws, and the catch below logs it.
			InputStream inputStream = getResources().openRawResource(getResources().getIdentifier("tos_page", "raw", getPackageName()));
			byte[] buf;
			try {
				buf = new byte[inputStream.available()];
				inputStream.read(buf);
			} finally {
				inputStream.close();
			}
			TextView tv = (TextView) v.findViewById(R.id.content);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			// The bytes are decoded with the platform's default charset before HTML parsing.
			tv.setText(Html.fromHtml(new String(buf)));
			horz.setOrientation(LinearLayout.VERTICAL);
			horz.addView(v);

			// A ScrollView takes a single direct child, and horz is that child.
			sv.addView(horz);
		} catch (Exception e) {
			Log.e("TermsOfService Error", "reading term of service error");
		}
	}
}
