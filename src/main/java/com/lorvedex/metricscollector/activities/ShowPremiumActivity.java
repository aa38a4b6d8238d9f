/*
 * Shows a premium-features screen where the user ticks checkboxes for the features they want and
 * presses a button to post that interest, along with the account name from PlayAccountUtil, to a
 * server. onCreate seeds one map from checkbox id to checked state and another from id to form
 * label, and the shared checkbox listener keeps the state map current. The click handler builds a
 * form-encoded string from both maps and hands it to PremiumPostAsyncTask, which calls
 * httpPostFinished back on the UI thread. A "PremiumFeedback" boolean in shared preferences is set
 * only after a successful post, and once set, later clicks show a toast instead of posting again.
 */
package com.lorvedex.metricscollector.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.TypefaceSpan;
import com.lorvedex.metricscollector.asynctasks.PremiumPostAsyncTask;
import com.lorvedex.metricscollector.utils.DrawerMenu;
import com.lorvedex.metricscollector.utils.PlayAccountUtil;

public class ShowPremiumActivity extends Activity{
	
	private DrawerMenu drawMenu;
	
	SharedPreferences prefs ;
	boolean premiumInterestSent;
	private Button registerButton;
	/**
	 * Maps checkbox view id to checked state; it is seeded false for all five boxes so a box never
	 * touched still posts as false.
	 */
	SparseBooleanArray selectedCheckBox;
	/**
	 * Maps checkbox view id to the form field name sent in the POST body; it is walked by index
	 * when the body is built.
	 */
	SparseArray checkBoxIdToLabel;
	ShowPremiumActivity thisActivity;
	ProgressDialog postingBar;

	//remember the checked state of each checkbox
	private OnCheckedChangeListener checkListener = new OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Keyed by view id, so this one listener serves all five boxes.
			selectedCheckBox.put(buttonView.getId(), isChecked);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		//setting the custom font to the title
		SpannableString title = new SpannableString(getResources()
				.getString(R.string.premium_title));
		title.setSpan(new TypefaceSpan(this, "ubuntu.ttf"), 0,
				title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.row_premium_intro);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ActionBar ab = getActionBar();

		ab.setTitle(title);

		drawMenu = new DrawerMenu(this);
		drawMenu.setNavDrawerSetup(ab);
		drawMenu.setNavMenu();
		
		prefs = getSharedPreferences("PremiumFeedback", 0);
		// Read here only to pick the button label; the click handler reads the preference again.
		premiumInterestSent = prefs.getBoolean("PremiumFeedback", false);
		
		selectedCheckBox = new SparseBooleanArray();
		checkBoxIdToLabel = new SparseArray();
		thisActivity = this;
		
		//set the checkboxes ids to false
		selectedCheckBox.put(R.id.FPSCheckBox,false);
		selectedCheckBox.put(R.id.ThreadsCheckBox,false);
		selectedCheckBox.put(R.id.VisualRelationshipCheckBox,false);
		selectedCheckBox.put(R.id.FreeCloudDayCheckBox,false);
		selectedCheckBox.put(R.id.AutomatedTouchEventsCheckBox,false);
		
		checkBoxIdToLabel.put(R.id.FPSCheckBox,"FPS");
		checkBoxIdToLabel.put(R.id.ThreadsCheckBox,"Threads");
		checkBoxIdToLabel.put(R.id.VisualRelationshipCheckBox,"VisualCorrelation");
		checkBoxIdToLabel.put(R.id.FreeCloudDayCheckBox,"Cloud");
		checkBoxIdToLabel.put(R.id.AutomatedTouchEventsCheckBox,"TouchEvents");
		
		//listen for checkbox state changes
		((CheckBox) findViewById(R.id.FPSCheckBox)).setOnCheckedChangeListener(checkListener);
		((CheckBox) findViewById(R.id.ThreadsCheckBox)).setOnCheckedChangeListener(checkListener);
		((CheckBox) findViewById(R.id.VisualRelationshipCheckBox)).setOnCheckedChangeListener(checkListener);
		((CheckBox) findViewById(R.id.FreeCloudDayCheckBox)).setOnCheckedChangeListener(checkListener);
		((CheckBox) findViewById(R.id.AutomatedTouchEventsCheckBox)).setOnCheckedChangeListener(checkListener);
		
		//button to send the request to be premium
		registerButton = (Button)findViewById(R.id.premiumRegisterBtn);
		if (premiumInterestSent){
			registerButton.setText(R.string.premium_register_btn_post_1);
		}
		
		//on click listener to the premium button
		registerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// Re-read on every click because httpPostFinished writes the preference but not
				// this field, so a successful earlier post is seen here.
				premiumInterestSent = prefs.getBoolean("PremiumFeedback", false);
				//only send it once
				if (premiumInterestSent)
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.premium_email_sent_msg), Toast.LENGTH_LONG).show();
				else{
					postingBar = new ProgressDialog(thisActivity);
					// Not cancelable, so the user cannot press the button again while the request
					// is in flight; httpPostFinished dismisses it.
					postingBar.setCancelable(false);
					postingBar.setMessage("Sending Data");
					postingBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					postingBar.setIndeterminate(true);
					postingBar.show();
					// Uri.encode escapes characters such as @ in the account name so it fits in a
					// form-encoded body.
					String postData = "email=" + Uri.encode(PlayAccountUtil.getAccountName(getApplicationContext())) + "&verify="+ "gbapppro" ;
					// SparseArray keeps its keys sorted, so fields appear in ascending view-id
					// order, not insertion order; e.g. with only FPS ticked, the body gains
					// &FPS=true plus four more pairs ending in =false.
					for(int i=0;i<checkBoxIdToLabel.size();i++){
						postData += "&"+ checkBoxIdToLabel.valueAt(i) + "=" + selectedCheckBox.get(checkBoxIdToLabel.keyAt(i));
					}
					PremiumPostAsyncTask premiumPosting = new PremiumPostAsyncTask(thisActivity);
					premiumPosting.setUrlParameters(postData);
					premiumPosting.execute();
				}
			}
		});
	}
	
	/**
	 * Called from PremiumPostAsyncTask.onPostExecute on the UI thread; on success it relabels the
	 * button and stores the sent flag, and in either case it closes the progress dialog.
	 */
	public void httpPostFinished(boolean result){
		if (result == true)
		{
			if (registerButton != null)
				registerButton.setText(R.string.premium_register_btn_post_1);
			editPrefsValue();
			Toast.makeText(getApplicationContext(), R.string.premium_email_sent_msg, Toast.LENGTH_LONG).show();
		}else{
			//show error message
			Toast.makeText(getApplicationContext(), R.string.premium_email_sent_error_msg , Toast.LENGTH_LONG).show();
		}
		if (postingBar != null)
			postingBar.dismiss();
	}
	
	
	private void editPrefsValue(){
		Editor editor = prefs.edit();
		editor.putBoolean("PremiumFeedback", true);
		// commit writes synchronously, so the flag is on disk before the success toast is shown
		// and it survives restarts.
		editor.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Pass the event to the drawer menu, if it returns
		// true, then it has handled the event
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
		// Pass any configuration change to the drawer menu
		drawMenu.configurationChanged(newConfig);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawMenu.syncMenu();
	}
}
