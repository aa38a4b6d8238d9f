package com.lorvedex.metricscollector.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorvedex.metricscollector.R;

public class CommunityWelcomeFragment extends TutorialBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the button is wired here, leading to CommunityWelcome2Fragment. Image and texts
		// stay as the base layout sets them.
		final View v = super.onCreateView(inflater, container, savedInstanceState);
		
		((Button) v.findViewById(R.id.actionButton)).setOnClickListener(view -> getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .replace(R.id.layout_holder, new CommunityWelcome2Fragment())
                .addToBackStack(getClass().getName())
                .commit());
		
		return v;
	}

}
