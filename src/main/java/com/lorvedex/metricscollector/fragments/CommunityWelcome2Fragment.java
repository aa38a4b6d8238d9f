package com.lorvedex.metricscollector.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvedex.metricscollector.R;

public class CommunityWelcome2Fragment extends TutorialBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The button leads to StoragePermissionFragment, the same next step ProWelcomeFragment
		// uses. Image, title and message are set after the listener.
		final View v = super.onCreateView(inflater, container, savedInstanceState);

		((Button) v.findViewById(R.id.actionButton)).setOnClickListener(view -> getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .replace(R.id.layout_holder, new StoragePermissionFragment())
                .addToBackStack(getClass().getName())
                .commit());

		((ImageView) v.findViewById(R.id.tutorialMainImage)).setImageResource(R.drawable.ic_welcome2);
		((TextView) v.findViewById(R.id.tutorial_page_title)).setText(R.string.tutorial_title_2);
		((TextView) v.findViewById(R.id.tutorial_page_message)).setText(R.string.tutorial_message_2);

		return v;
	}

}
