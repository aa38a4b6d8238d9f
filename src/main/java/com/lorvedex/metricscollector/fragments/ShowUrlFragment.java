/*
 * Reuses the parent fragment's view and only swaps its title text, chosen from a stored
 * first-setup flag, so one page serves two wordings.
 */
package com.lorvedex.metricscollector.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvedex.metricscollector.R;

public class ShowUrlFragment extends AbstractShowUrlFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Mode 0 is MODE_PRIVATE; getActivity() must be non-null here.
        SharedPreferences settings = getActivity().getSharedPreferences("onlaunch", 0);
        // With nothing stored the default is true, so a fresh install gets tutorial_title_4.
        Boolean firstsetupdone = settings.getBoolean("firstsetupdone", true);
        if(firstsetupdone == true) {
            ((TextView) v.findViewById(R.id.tutorial_page_title)).setText(R.string.tutorial_title_4);
        } else {
            ((TextView) v.findViewById(R.id.tutorial_page_title)).setText(R.string.continue_on_computer_NotFirst);
        }

        return v;
    }
}
