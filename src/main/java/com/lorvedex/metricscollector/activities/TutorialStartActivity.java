package com.lorvedex.metricscollector.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.TypefaceSpan;
import com.lorvedex.metricscollector.utils.DrawerMenu;
import com.lorvedex.metricscollector.utils.GenUtils;

/**
 * Works as the first tutorial screen. It checks whether USB debugging is on and lets the user pick
 * a host OS. usbdCheck reads the system setting in onCreate and again in onResume. That means
 * coming back from the developer settings screen updates the status colours and enables the three
 * OS buttons once debugging is on. Picking an OS starts TutorialPagerActivity with the choice as
 * the "selectedOS" extra. The DrawerMenu gets the same setup and lifecycle calls as the other
 * tutorial screens.
 */
public class TutorialStartActivity extends Activity {

	public boolean debug; 
	private DrawerMenu drawMenu;
	public Button usbdt;
	public ImageButton usbdicon;
	public ImageButton wos;
	public ImageButton mos;
	public ImageButton los; 
	/**
	 * This keeps its last value between taps and starts at 0, so an unmatched view id sends the
	 * previous choice.
	 */
	private int osId;

	public void onCreate(Bundle savedInstanceState) {
		SpannableString s = new SpannableString("LorveDex Setup Tutorial");
		s.setSpan(new TypefaceSpan(this, "ubuntu.ttf"), 0, s.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_start1); 
		
		// The views are looked up before usbdCheck() runs, because usbdCheck uses all five of
		// them.
		usbdt = ((Button) findViewById(R.id.usbdtext));
		usbdicon = (ImageButton) findViewById(R.id.usbdinfo);
		wos = (ImageButton) findViewById(R.id.windowsos);
		mos = (ImageButton) findViewById(R.id.macos);
		los = (ImageButton) findViewById(R.id.linuxos);
		
		usbdCheck();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		ActionBar a = getActionBar();
		a.setTitle(s);
		drawMenu = new DrawerMenu(this);
		drawMenu.setNavDrawerSetup(a);
		drawMenu.setNavMenu();

	}

	/**
	 * Besides updating the display, this also refreshes the debug field, which usbd() uses to
	 * decide whether to show its dialog.
	 */
	public void usbdCheck(){

		int red = Color.parseColor("#FFD70000");
		int green = Color.parseColor("#FF00D700");

		debug = isDebuggingEnabled();
		if(debug){
			// When debugging is on, the status icon and text are disabled, so tapping them does
			// nothing, and the OS buttons become usable.
			usbdicon.setImageResource(R.drawable.usbdokay);
			usbdt.setTextColor(green);
			usbdicon.setEnabled(false);
			usbdt.setEnabled(false);
			
			GenUtils.enableImageButton(los);
			GenUtils.enableImageButton(mos);
			GenUtils.enableImageButton(wos);
			
			usbdt.setText(Html.fromHtml("USB Debugging: Enabled"));	
		}
		else {
			usbdicon.setImageResource(R.drawable.usbderror);
			usbdt.setTextColor(red); 
			usbdicon.setEnabled(true);
			usbdt.setEnabled(true);
			
			GenUtils.disableImageButton(los);
			GenUtils.disableImageButton(mos);
			GenUtils.disableImageButton(wos);

			
			usbdt.setText(Html.fromHtml("USB Debugging: Disabled"));
		}

	}

	private boolean isDebuggingEnabled(){
		// A missing setting counts as 0, so only a stored value of exactly 1 reports debugging as
		// enabled.
		return Settings.Secure.getInt(getContentResolver(),
				Settings.Secure.ADB_ENABLED, 0) == 1;
	}



	public void usbd(View v) {
		// The dialog only appears while debugging is off; once it is on, this does nothing.
		if(!debug) {
			new AlertDialog.Builder(this)
			.setTitle("USB Debugging Disabled")
			.setMessage("Please ensure Developer Options are turned on, and USB Debugging is enabled on the next screen.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS != null) {
						try {
							// If no activity handles the developer settings action, the exception
							// is swallowed and the dialog simply closes.
							startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
						} catch (ActivityNotFoundException e) {
							// The settings page is not available
						}
					}
				}

			}).setIcon(R.drawable.usbderror).show();
		}
	}
	
	public void selectOS(View v){
		// The numbers set here must match what TutorialPagerActivity.pageOneText() expects; for
		// example, tapping the macos button sends 1, which shows the Android File Transfer step.
		switch(v.getId()){
		case R.id.windowsos:
			osId = 0;
			break;
		case R.id.macos:
			osId = 1;
			break;
		case R.id.linuxos:
			osId = 2;
		}
		
		Intent intent = new Intent(this, TutorialPagerActivity.class);
		intent.putExtra("selectedOS", osId);
		startActivity(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawMenu.isOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override 
	protected void onResume() {
		super.onResume();
		// The check is repeated here so that changes made in system settings while this screen was
		// in the background show up on return.
		usbdCheck();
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
