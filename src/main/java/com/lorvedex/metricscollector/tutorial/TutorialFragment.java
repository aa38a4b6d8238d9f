package com.lorvedex.metricscollector.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvedex.metricscollector.Constants;
import com.lorvedex.metricscollector.R;

/*
 * This fragment is added to the view pager to show the tutorial
 */
public class TutorialFragment extends Fragment {

	// Set the constants
	public static final String ARG_PAGE = "page";

	public static final String OS = "selectedOS";

	// Set the text and image to be shown
	public static TextView pagerTitle;
	private static TextView pagerTxt;
	public static TextView pagerInstruct;

	// set the img to be used
	public static ImageView pagerImg;

	// Store the current page number
	private int mPageNumber;
	// store the selected OS
	public int os;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout resource that'll be returned
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_tutorial, container, false);

		// Set the current page you are on
		mPageNumber = getArguments().getInt(ARG_PAGE);
		// assign the chosen platform
		os = getArguments().getInt(OS);
		// store the number of the current page
		int mPage = getPageNumber();

		pagerImg = (ImageView) rootView.findViewById(R.id.tutorial_img);

		// set up the image to be shown from the selected OS
		int drawableImgRes = (Integer) Constants.imgPager(os).get(mPage);
		pagerImg.setImageResource(drawableImgRes);
		
		// return the selected view
		return rootView;
	}

	// return the page number
	public int getPageNumber() {
		return mPageNumber;
	}
}
