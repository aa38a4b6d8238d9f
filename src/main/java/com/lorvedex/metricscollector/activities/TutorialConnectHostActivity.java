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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.TypefaceSpan;
import com.lorvedex.metricscollector.utils.DrawerMenu;

/**
 * Shows a tutorial step with a fixed "Not Running" service status and a Next button that opens
 * TutorialStartActivity. The action bar title uses a custom typeface, and navigation goes through
 * a DrawerMenu. That menu is built in onCreate, synced in onPostCreate, told about configuration
 * changes, and asked first about option item clicks.
 */
public class TutorialConnectHostActivity extends Activity {
	public boolean debug;
	private DrawerMenu drawMenu;
	public Button usbdt;
	public ImageButton usbdicon;
	public ImageButton wos;
	public ImageButton mos;
	public ImageButton los;

	public void onCreate(Bundle savedInstanceState) {
		// The styled title is built before super.onCreate but is only put on the action bar
		// further down, once getActionBar() can be used.
		SpannableString s = new SpannableString("LorveDex Setup Tutorial");
		s.setSpan(new TypefaceSpan(this, "ubuntu.ttf"), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_connect);

		Button nextpg = (Button) findViewById(R.id.nexttut);
		nextpg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TutorialConnectHostActivity.this,
						TutorialStartActivity.class);
				// This activity is not finished, so Back from the next step returns here.
				startActivity(intent);
			}

		});
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ActionBar a = getActionBar();
		a.setTitle(s);
		drawMenu = new DrawerMenu(this);
		// The drawer is set up on the action bar before its menu is filled; syncMenu in
		// onPostCreate relies on this setup.
		drawMenu.setNavDrawerSetup(a);
		drawMenu.setNavMenu();

		TextView servStat = (TextView) findViewById(R.id.servstatus);
		// The status text is fixed here and is never refreshed from the actual service state in
		// this class.
		servStat.setText(Html
				.fromHtml("LorveDex Service <br> <font color='red'>Not Running</font>"),
				BufferType.SPANNABLE);

	}

	/**
	 * The screen change is posted through runOnUiThread, so it can be called from a background
	 * thread; this activity then finishes and leaves the disconnect step on top.
	 */
	public void alertDash() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(TutorialConnectHostActivity.this,
						TutorialDisconnectHostActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer gets the first chance to consume the item, for example the home toggle; other
		// items fall through to the default handling.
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
