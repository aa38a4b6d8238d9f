/*
 * The screen's two buttons both end with RESULT_OK returned to whoever started this activity. One
 * returns directly, and the other returns only after RegisterActivity reports a successful
 * registration, which arrives through onActivityResult.
 */
package com.lorvedex.metricscollector.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lorvedex.metricscollector.R;

/**
 * Shows the flow chart screen, has buttons that lead to the register screen
 * or back to login
 */
public class ShowFlowChartActivity extends Activity {

	/**
	 * This request code ties the result in onActivityResult to the RegisterActivity launch.
	 */
	private final int SHOW_REGISTER_CODE = 3;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_landing);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		findViewById(R.id.go_to_register_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ShowFlowChartActivity.this, RegisterActivity.class);
				startActivityForResult(intent, SHOW_REGISTER_CODE);
			}
		});

		findViewById(R.id.go_to_login_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
		});

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// If registration is cancelled or fails, the result is not RESULT_OK, so this screen stays
		// open and the user can pick again.
		if (requestCode == SHOW_REGISTER_CODE && resultCode == RESULT_OK) {
			setResult(RESULT_OK, new Intent());
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

}
