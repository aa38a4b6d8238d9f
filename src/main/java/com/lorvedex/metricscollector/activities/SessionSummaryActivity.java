/*
 * Shows the summary of one recorded profiling session: the app's name and icon, device
 * manufacturer, model and GPU, and an animated bar for the median FPS. onCreate builds the log
 * path from the package-name and log-name extras, starts the icon loader and LoadLogTask, and
 * fills in the text fields. LoadLogTask starts a SummaryReaderThread, which calls summaryLoaded;
 * that attaches the summary to the log and animates fpsBar on the UI thread. Back navigation
 * returns to DashboardActivity, first through a warning dialog unless its checkbox has turned the
 * dialog off. Sharing renders the stats card to a JPEG file and offers it through a chooser.
 */
package com.lorvedex.metricscollector.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.asynctasks.AppIconLoader;
import com.lorvedex.metricscollector.dataclasses.App;
import com.lorvedex.metricscollector.dataclasses.LogInfo;
import com.lorvedex.metricscollector.dataclasses.Summary;
import com.lorvedex.metricscollector.interfaces.IAppIconLoadedListener;
import com.lorvedex.metricscollector.interfaces.SummaryReaderListener;
import com.lorvedex.metricscollector.threads.SummaryReaderThread;
import com.lorvedex.metricscollector.utils.FileUtil;
import com.lorvedex.metricscollector.utils.SummaryBarAnimation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SessionSummaryActivity extends BaseNavigationDrawerActivity implements IAppIconLoadedListener, SummaryReaderListener {

	AppCompatActivity activity;
	private ProgressBar fpsBar;
	String logDirectory;
	/**
	 * Holds this activity so the inner LoadLogTask can hand it to the reader thread as the
	 * callback target.
	 */
	SummaryReaderListener summaryReaderListener; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;

		summaryReaderListener = this;
		setContentView(R.layout.nav_drawer_layout);

		inflateLayout(R.layout.session_summary);
		loadActionBar(R.id.toolbar_small);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setBarTitle(getString(R.string.action_bar_session_summary));


		DrawerLayout mDrawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
		// The drawer is kept closed, and the toolbar's navigation button acts as back instead.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		((Toolbar) findViewById(R.id.toolbar_small)).setNavigationOnClickListener(view -> onBackPressed());

		// Extract the package name and the log name from the intents extras.
		Intent myIntent = getIntent();
		String packageName = myIntent.getStringExtra("com.lorvedex.metricscollector.PackageName");
		String logName = myIntent.getStringExtra("logName");

		// Required: getTitle and getPackageName are called on it below without a null check.
		App appStatistics = (App) myIntent.getParcelableExtra("com.lorvedex.metricscollector.ProfiledApp");

		// For example, a log name of "run1" gives the package's log directory followed by "/run1".
		logDirectory = FileUtil.getLogDir(packageName).getAbsolutePath() + "/" + logName;

		loadInstalledAppIcon(appStatistics);

		fpsBar = (ProgressBar) findViewById(R.id.fpsBar);
		// With a maximum of 60, a median of 60 fps or more fills the bar.
		fpsBar.setMax(60);

		// read the log in the background
		new LoadLogTask().execute();

		SharedPreferences prefs = getSharedPreferences("GPUinfo", Context.MODE_PRIVATE);
		final String vendor = prefs.getString("VENDOR", null);
		final String renderer = prefs.getString("RENDERER", null);

		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memInfo);
		final String ramSize = String.format("%.2f", ((float) memInfo.totalMem / (1024 * 1024 * 1024f)));
		String availRam = getString(R.string.not_av);


		SharedPreferences prefsCPU = getSharedPreferences("CPUinfo", Context.MODE_PRIVATE);
		String cpu = prefsCPU.getString("com.lorvedex.metricscollector.chipname", getString(R.string.not_av));

		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long bytesAvailable = 0; 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bytesAvailable = stat.getBlockSizeLong() * stat.getBlockCountLong();
		} else {
			bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
		}

		float storageGB = bytesAvailable / (1024 * 1024 * 1024f);
		final String storage = String.format("%.2f", storageGB);

		((TextView)findViewById(R.id.sum_manufacturer_value)).setText(Build.MANUFACTURER);
		((TextView)findViewById(R.id.sum_model_value)).setText(Build.MODEL);
		((TextView)findViewById(R.id.sum_gpu_value)).setText(vendor + " " + renderer);
		((TextView) findViewById(R.id.appName)).setText(appStatistics.getTitle());
		((TextView) findViewById(R.id.packageNameAppList)).setText(appStatistics.getPackageName());

		// Opens the web page in whatever app handles ACTION_VIEW for it.
		findViewById(R.id.check_out).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.lorvedex.net/solutions/lorvedex-tools/pro-tools"));
				activity.startActivity(i);
			}
		});
	}

	/**
	 * Takes a View so it can serve as a click handler; it goes through onBackPressed, so the
	 * warning-dialog rules still apply.
	 */
	public void closeBtnClicked(View view){
		onBackPressed();
	}	

	public void shareButtonPressed(View view){
		shareScreenshot();
	}

	/**
	 * The loader is given this activity as its listener and reports back through appIconLoaded.
	 */
	private void loadInstalledAppIcon(App appStatistics) {
		final AppIconLoader thread = new AppIconLoader(this);
		thread.setApp(appStatistics);
		thread.setContext(getApplicationContext());
		thread.load();
	}

	@Override
	synchronized public void appIconLoaded(String packageName, Drawable icon) {
		((ImageView) findViewById(R.id.appicon)).setImageDrawable(icon);
	}

	/**
	 * Reached from the reader thread through summaryLoaded, so only starting the animation is
	 * posted to the UI thread. The median is truncated, e.g. 47.8 becomes progress 47, animated
	 * over 2500 ms.
	 */
	public void appLogsLoaded(LogInfo log) {
		double fpsMedian = log.getSummary().getFpsMedian();

		SummaryBarAnimation barAnimation = new SummaryBarAnimation(fpsBar, 2500L);

		barAnimation.setProgress((int) fpsMedian);

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fpsBar.startAnimation(barAnimation);
			}
		});
	}

	// Called from the summary reader thread once the log has been processed.
	// When the method returns, the data is presented to the user.
	@Override
	public void summaryLoaded(LogInfo log, Summary summary) {
		// The summary must be attached first, because appLogsLoaded reads it back through
		// log.getSummary().
		log.setSummary(summary);
		appLogsLoaded(log);		
	}

	@Override
	public void onBackPressed() {

		// The flag defaults to false, so the warning shows until the dialog's checkbox is ticked.
		boolean dontShow = getApplicationContext().getSharedPreferences("AppPreferences", 0).getBoolean("dontShowSummaryDialog", false);

		if(!dontShow){
			showBackWarning();
		} else {
			// Go back to the dashboard.
			Intent myIntent = new Intent(activity, DashboardActivity.class);
			// CLEAR_TOP returns to an existing dashboard instance rather than stacking a new one;
			// previousActivity tells the dashboard which screen sent the user.
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent.putExtra("previousActivity", this.getLocalClassName());
			activity.startActivity(myIntent);
		}
	}

	private void showBackWarning(){

		final SharedPreferences preferences = getApplicationContext().getSharedPreferences("AppPreferences", 0);
		// Displays a warning before leaving the summary
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final LayoutInflater inflater = LayoutInflater.from(this);
		final View layout = inflater.inflate(R.layout.alert_dialog, null);

		builder.setView(layout);
		builder.setMessage(getString(R.string.session_summary_back_message));

		android.content.DialogInterface.OnClickListener exitListener = new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(android.content.DialogInterface dialog, int which) {
				// Go back to the dashboard.
				Intent myIntent = new Intent(activity, DashboardActivity.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.putExtra("previousActivity", getLocalClassName());
				activity.startActivity(myIntent);
			}
		};
		// Its empty handler only lets the dialog dismiss, so the user stays on the summary.
		android.content.DialogInterface.OnClickListener nameListener = new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(android.content.DialogInterface dialog, int which) {

			}
		};

		builder.setPositiveButton(getString(R.string.discard), exitListener);
		builder.setNegativeButton(getString(R.string.stayHere), nameListener);
		builder.setTitle(getString(R.string.session_summary_back_title));
		CheckBox checkBox = (CheckBox) layout.findViewById(R.id.dontShowAgain);

		// Saved on every toggle, not only when a button is pressed, so unticking the box turns the
		// warning back on.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("dontShowSummaryDialog", isChecked);
				editor.commit();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void shareScreenshot(){

		StrictMode.VmPolicy.Builder builderVM = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builderVM.build());
		Bitmap bitmap = screenShot(findViewById(R.id.stats_card));
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Quality 100, and the whole image is held in memory before being written out.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		// The same path is overwritten on every share. createNewFile does not create the lorvedex
		// directory, so if it is missing an IOException returns early with nothing shared.
		File f = new File(Environment.getExternalStorageDirectory() + "/lorvedex/lorvedex_screenshot.jpg");
		try {
			f.createNewFile();
			try (FileOutputStream fo = new FileOutputStream(f)) {
				fo.write(bytes.toByteArray());
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		startActivity(Intent.createChooser(share, "Share Summary"));
	}

	/**
	 * The bitmap takes the view's current size, so the view must already be laid out; createBitmap
	 * rejects a zero width or height.
	 */
	public Bitmap screenShot(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap; 
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {

	}

	/**
	 * This class reads the log in the background.
	 * It creates a 'SummaryReaderThread' object, which
	 * does the actual calculations.
	 *
	 */
	private class LoadLogTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread but only sets up and starts the reader thread, then returns
			// at once. The summary arrives later through summaryLoaded on that thread.
			LogInfo logInfo = new LogInfo(logDirectory, false, false);
			// The 'SummaryReaderThread' will calculate what needs to be presented
			SummaryReaderThread readerThread;
			// The listener receives a 'summaryLoaded' event once the summary is ready
			readerThread = new SummaryReaderThread(summaryReaderListener);
			readerThread.setFileName(logDirectory);
			readerThread.setLog(logInfo);
			readerThread.start();
			return null;
		}
	}

}
