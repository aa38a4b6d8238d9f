package com.lorvedex.metricscollector.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.TypefaceSpan;
import com.lorvedex.metricscollector.utils.DrawerMenu;

/**
 * Shows the tutorial step that reports the service as running, with a Continue button that opens
 * DashboardActivity. The title typeface and the DrawerMenu wiring follow the same order as the
 * other tutorial screens. The drawer is set up and filled in onCreate, synced in onPostCreate, and
 * updated on configuration changes, and it sees option item clicks before the default handler
 * does.
 */
public class TutorialDisconnectHostActivity extends Activity {

	public boolean debug;
	private DrawerMenu drawMenu;

	public void onCreate(Bundle savedInstanceState) {

		SpannableString s = new SpannableString("LorveDex Setup Tutorial");
		s.setSpan(new TypefaceSpan(this, "ubuntu.ttf"), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_disconnect);

		Button dashbutt = (Button) findViewById(R.id.continuedash);

		// The dashboard opens on top without finishing this activity, so Back returns to this
		// step.
		dashbutt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TutorialDisconnectHostActivity.this,
						DashboardActivity.class);
				startActivity(intent);
			}

		});

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// getActionBar() is used without a null check, so the theme must provide an action bar or
		// this line throws.
		ActionBar a = getActionBar();
		a.setTitle(s);
		drawMenu = new DrawerMenu(this);
		drawMenu.setNavDrawerSetup(a);
		drawMenu.setNavMenu();

		TextView servStat = (TextView) findViewById(R.id.servstarted);
		// The status markup is fixed and is shown whether or not the service is actually running;
		// it is parsed into spans by Html.fromHtml.
		servStat.setText(
				Html.fromHtml("LorveDex Service <br>"
						+ " <font color='#26aa2e'> Running</font> <br> "
						+ "<small><font color='#0a0a0a'>"
						+ "(This process required only <br>"
						+ " <b><u> once per reboot <u><b>)</font></small>  "),
				BufferType.SPANNABLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Drawer-handled items return true here so the framework does not process them a second
		// time.
		if (drawMenu.isOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawMenu.configurationChanged(newConfig);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawMenu.syncMenu();
	}

}
