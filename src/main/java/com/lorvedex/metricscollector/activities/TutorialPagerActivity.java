/*
 * Runs a two-page setup walkthrough while a background thread watches for a helper process to
 * start. The OS chosen on the previous screen comes in as the "selectedOS" extra. It chooses the
 * first page's instructions and is also passed to every TutorialFragment. The watcher thread and
 * the lifecycle callbacks share activityOnPause and daemonStartedDuringPause, guarded by the
 * activity's own lock. A detection that happens while the activity is paused is therefore deferred
 * to onResumeFragments instead of starting a screen in the background.
 */
package com.lorvedex.metricscollector.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.lorvedex.metricscollector.Constants;
import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.fragments.TutorialFragment;
import com.lorvedex.metricscollector.utils.ProcessUtils;

public class TutorialPagerActivity extends FragmentActivity {
	/**
	 * getCount() returns this, and onPageSelected only tells page index 1 apart from every other
	 * index.
	 */
	private static final int NUM_PAGES = 2;
	private ViewPager mPager;
	private TutorialPagerAdapter mPagerAdapter;
	public TextView pagerTitle; 
	public TextView pagerInstruct;
	/**
	 * This is written from lifecycle callbacks and read from the watcher thread, so it is volatile
	 * and is checked under the activity's lock.
	 */
	private volatile boolean activityOnPause;
	private volatile boolean daemonStartedDuringPause;
	private Thread daemonThread;
	public ImageView imgPager;
	private int selectedOS;
	private TextView pagerTxt;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tutorial_pager); 

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// A missing extra defaults to 0, which pageOneText() treats as the first OS branch.
		selectedOS = getIntent().getIntExtra("selectedOS", 0);
		daemonStartedDuringPause = false; 
		
		//set the image for the first slide
		imgPager = (ImageView) findViewById(R.id.pager);
		imgPager.setImageResource(R.drawable.pager1);
		
		pagerTxt = (TextView) findViewById(R.id.instText);
		//create pager as page adapter
		mPagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.tutorialpager);
		mPager.setAdapter(mPagerAdapter);

		//set initial text for page 1
		String text = pageOneText();	
		pagerTxt.setText(Html.fromHtml(text),BufferType.SPANNABLE);
				
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Constants.tutPager() is indexed by the page position, so it needs at least
				// NUM_PAGES entries or get() will fail.
				int imgID = Constants.tutPager().get(position);
				//any image pager images only set here
				imgPager.setImageResource(imgID);
				
				if(position == 1){
					String text;
					text = "<b><font color='blue'>Step 2:</font></b> Copy LorveDex.jar to your Desktop" + "<br><br>" +
							"<b><font color='blue'>Step 3:</font></b> Double click LorveDex.jar to run";
					pagerTxt.setText(Html.fromHtml(text),BufferType.SPANNABLE);
				}
				else{
					String text = pageOneText();	
					pagerTxt.setText(Html.fromHtml(text),BufferType.SPANNABLE);
				}
				
			}
			
		});

		// The watcher starts once per creation and is only stopped in onDestroy.
		daemonchecker();
	}

	//Pager adapter with a fixed number of pages; each page is
	//given its number and the selected OS
	private class TutorialPagerAdapter extends FragmentPagerAdapter {
		public TutorialPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * The fragment manager may cache pages, so a new fragment is only built when a page is
		 * first needed; its arguments carry the page number and the OS choice.
		 */
		@Override
        public Fragment getItem(int position) {
			Fragment selectedItem = new TutorialFragment();
			Bundle args = new Bundle();
			args.putInt("page", position);
			args.putInt("selectedOS", selectedOS);
			selectedItem.setArguments(args);
            return selectedItem;
        }
		
		@Override
		public int getCount() {
			return NUM_PAGES;
		}
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		// Only this flag is set here; the watcher reads it under the lock, and onResumeFragments
		// clears it.
		activityOnPause = true;
	}

		
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// The lock is the same one the watcher takes, so a detection cannot slip in between
		// clearing the flag and checking for a deferred start.
		synchronized (this) {
			activityOnPause = false;
			if (daemonStartedDuringPause) {
				daemonStartedDuringPause = false;
				alertDash();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Interrupting wakes the thread from sleep with an InterruptedException; the catch block
		// then breaks out of the loop and the thread ends.
		if (daemonThread != null) {
			daemonThread.interrupt();
		}
		super.onDestroy();
	}
	
	public void daemonchecker(){
		daemonThread = new Thread(){
    	@Override
		public void run(){
    		boolean waiting = true; 
    		while(waiting){
    			try {
    				// The helper is polled every 100 ms; any nonzero result from
    				// helperDaemonRunning() counts as started.
    				Thread.sleep(100);			
    				if(ProcessUtils.helperDaemonRunning() != 0) 
    				{
    					//the daemon has started
    					synchronized (TutorialPagerActivity.this) {
    					// Each branch ends the loop, so the thread reports a detection at most
    					// once: either now, or through the flag when the activity resumes.
    					if(!activityOnPause) {
							alertDash();							
							waiting = false;
						} 
						else {
							daemonStartedDuringPause = true;
							waiting = false;
						}
    					}
    				} 
    			} 
    			catch (Exception e) {
    				// Any exception, including the interrupt from onDestroy, ends polling for
    				// good; the loop does not restart.
    				e.printStackTrace();
    				break;
    			}
    		}
    	}
			};
		daemonThread.start();
	}
	
	/**
	 * The next screen is posted to the UI thread because the watcher thread calls this; this
	 * activity stays in the back stack.
	 */
	public void alertDash(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			Intent intent = new Intent(TutorialPagerActivity.this,
					TutorialDisconnectHostActivity.class);
			startActivity(intent);	
			}
		});
	}

	/**
	 * The OK button casts its host to TutorialPagerActivity, so this dialog only works when that
	 * activity shows it.
	 */
	public static class MyAlertDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
			.setTitle("LorveDex Service Started")
			.setMessage("Thank you for starting the LorveDex Service." +
					" You will now be taken to the Dashboard.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					((TutorialPagerActivity)getActivity()).daemonLaunchedDialogClosed();
				}
			}) ;

			return b.create();
		}

	}

	/**
	 * Opens the dashboard and finishes this activity, so Back does not return to the walkthrough.
	 */
	public void daemonLaunchedDialogClosed() {
		Intent intent = new Intent(this, DashboardActivity.class);
		startActivity(intent);
		finish();
	}
	
	private String pageOneText() {
		String page1Text; 
		
		// Values 0 and 1 match the Windows and Mac choices in TutorialStartActivity.selectOS; 2,
		// or any other value, gets the generic text.
		if (selectedOS == 0) {
			page1Text = "<b><font color='blue'>Step 1:</b></font> Open your Device's SD Card in Windows Explorer";
		} else if (selectedOS == 1) {
			page1Text = "<b><font color='blue'>Step 1:</font></b> Open the LorveDex Folder on your device using Android File Transfer";
		} else {
			page1Text = "<b><font color='blue'>Step 1:</font></b> Open your device's SD Card as shown above"; 
		}
		
		return page1Text;
	}
}
