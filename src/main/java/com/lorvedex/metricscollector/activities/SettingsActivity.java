/*
 * Shows SettingsFragment in the navigation-drawer layout, full screen, under a small toolbar whose
 * up button behaves like back.
 */
package com.lorvedex.metricscollector.activities;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.fragments.SettingsFragment;

public class SettingsActivity extends BaseNavigationDrawerActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Window features must be requested before setContentView, which is why this call comes
		// first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.nav_drawer_layout);
		loadActionBar(R.id.toolbar_small);

		getSupportActionBar().setTitle(getString(R.string.settings));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		SettingsActivity s = this;

		((Toolbar) findViewById(R.id.toolbar_small)).setNavigationOnClickListener(view -> s.onBackPressed());

		// Display the fragment as the main content.
		getSupportFragmentManager().beginTransaction().replace(R.id.layout_holder, new SettingsFragment()).commit();
	}


}
