/*
 * Shows one tutorial image chosen from the fragment arguments. onCreateView reads the page index
 * and the OS code, then looks up a drawable id with Constants.imgPager(os).get(page). getInt
 * returns 0 for a missing key, and a missing arguments Bundle throws. The ImageView is kept in the
 * static pagerImg, which every instance shares, so the most recently created view overwrites it.
 */
package com.lorvedex.metricscollector.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvedex.metricscollector.Constants;
import com.lorvedex.metricscollector.R;

public class TutorialFragment extends Fragment
{
    public static final String ARG_PAGE = "page";

    public static final String OS = "selectedOS";

    public static ImageView pagerImg;

    public static TextView pagerTitle;
    public static TextView pagerInstruct;
    private static TextView pagerTxt;

    private int mPageNumber;

     public int os;

    public TutorialFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_tutorial, container, false);
        mPageNumber = getArguments().getInt(ARG_PAGE);
        os          = getArguments().getInt(OS);

        int pagePosition = getPageNumber();

        pagerImg = (ImageView) rootView.findViewById(R.id.tutorialImage);

        int drawableId = Constants.imgPager(os).get(pagePosition);

        pagerImg.setImageResource(drawableId);

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        View rootView = getView();
        // Clears pagerImg only if it still holds this page's view, so destroying an older page
        // does not null a newer page's image.
        if (rootView != null && pagerImg == rootView.findViewById(R.id.tutorialImage))
        {
            pagerImg = null;
        }
        super.onDestroyView();
    }

    public int getPageNumber()
    {
        return mPageNumber;
    }
}
