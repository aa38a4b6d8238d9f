package com.lorvedex.metricscollector.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.lorvedex.metricscollector.R;

public class ProWelcomeFragment extends TutorialBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = super.onCreateView(inflater, container, savedInstanceState);
		
		((Button) v.findViewById(R.id.actionButton)).setOnClickListener(view -> getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .replace(R.id.layout_holder, new StoragePermissionFragment())
                .addToBackStack(getClass().getName())
                .commit());

		// The host layout must contain R.id.drawer_layout, or this is null. Nothing in this
		// fragment unlocks the drawer again.
		DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		((TextView) v.findViewById(R.id.tutorial_page_title)).setText(R.string.welcome_to_lorvedex);
		((TextView) v.findViewById(R.id.tutorial_page_message)).setText(R.string.tutorial_message_2);
		// INVISIBLE keeps the button's space in the layout, unlike GONE.
		v.findViewById(R.id.noPCButton).setVisibility(View.INVISIBLE);
		
		return v;
	}

}
