/*
 * A background thread that uploads the local community data directory to the server chosen when
 * the thread is built. run() reads connectivity and the enterprise-login preference and passes
 * both to checkSessionsAvailableToUpload(). It then calls mainSyncingProcess(), which repairs
 * sessions, uploads through Uploader and finishes with the dismiss, warning and delete hooks. The
 * thread is its own UploadCallback, so rejected files, library errors and server error codes
 * arrive during the upload. They are stored in fields that later steps read, such as the report
 * dialog built by createServerRejectedDialog(). Several hooks have no body here and only take
 * effect where a subclass overrides them.
 */
package com.lorvedex.metricscollector.threads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import okhttp3.Response;

import com.lorvedex.upload.listeners.UploadCallback;
import com.lorvedex.upload.Uploader;
import com.lorvedex.upload.session.SyncConstants;
import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.asynctasks.ReportIssueTask;
import com.lorvedex.metricscollector.interfaces.ISessionSyncedListener;
import com.lorvedex.metricscollector.utils.PlayAccountUtil;
import com.lorvedex.metricscollector.utils.Server;
import com.lorvedex.metricscollector.utils.ServerManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public abstract class ZipAndSyncThreadBase extends Thread implements UploadCallback {

	protected Activity parentActivity;
	protected CountDownLatch waitForUserChoice;
	protected File zipFile;
	protected ArrayList<String> zippedFolders;
	protected ProgressDialog progressBar;
	protected int automaticZippingTries;
	protected int automaticSyncingTries;
	protected static int KBMB_SWITCH = 16 * 1000 * 1000;
	protected boolean usingMb = true;
	/**
	 * Filled by serverRejectedSession() during the upload and handed whole to ReportIssueTask when
	 * the user picks Report in the rejected-session dialog.
	 */
	protected ArrayList<File> rejectedSessionList = null;
	/**
	 * Stays -1 until the upload library reports a code through serverError(). Each report replaces
	 * the one before.
	 */
	protected int serverError = -1;
	/**
	 * Null until the upload library reports an internal error. Only the latest message is kept.
	 */
	protected String syncingLibExceptionMessage = null;
	protected ISessionSyncedListener sessionSyncedListener = null;
	protected boolean searchingForServiceAfterFailure = false;
	protected boolean continueTrying;
	protected String ipAddress;
	protected int port;
	protected ProgressDialog searchingGbServiceSpinner;
	protected Server server;
	protected AlertDialog.Builder syncFailedAlert;
	protected AlertDialog.Builder zipFailedAlert;

	/**
	 * parentActivity is assigned before server is resolved because getContext() returns it. The
	 * selected server is read once here, so a later change of selection does not affect this
	 * thread's upload.
	 */
	public ZipAndSyncThreadBase(Activity parent) {
		parentActivity = parent;
		continueTrying = true;
		automaticSyncingTries = 0;
		automaticZippingTries = 0;
		waitForUserChoice = null;
		server = new ServerManager(getContext()).getSelectedServer();
		rejectedSessionList = new ArrayList<File>();
	}
	
	@Override
	public void run() {
		// Naming the thread after the concrete subclass makes each sync variant identifiable in
		// thread dumps and logs.
		Thread.currentThread().setName(this.getClass().getSimpleName());
		String mSessionDirPath = Environment.getExternalStorageDirectory()+ "/lorvedex/community_data/";
		File localDataDir = new File(mSessionDirPath);
	

		ConnectivityManager cm = (ConnectivityManager) parentActivity
				.getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A null active network means there is no network at all, so it counts as not connected.
		// Both connected and connecting states count as connected.
		boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
		
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(parentActivity.getApplicationContext());
		// The flag defaults to false when the preference has never been written.
		boolean isEnterprise = sharedPref.getBoolean("gb_enterprise_login", false);
		checkSessionsAvailableToUpload(localDataDir, isConnected, isEnterprise);
		mainSyncingProcess();
	}
	protected void checkSessionsAvailableToUpload(File localDataDir, boolean isConnected, boolean isEnterprise){
		
	}
	protected void mainSyncingProcess() {
		// Cleared at the start of every pass so nothing from an earlier pass is carried into this
		// one.
		zipFile = null;
		String mSessionDirPath = Environment.getExternalStorageDirectory() + "/lorvedex/community_data/";
		File localDataDir = new File(mSessionDirPath);
		// Sessions are repaired before the Uploader walks the directory, so the upload sees the
		// repaired files.
		fixIncompleteSessions(localDataDir);

		// The upload goes to the sync endpoint of the server captured in the constructor, with
		// each file sent under the form field name "file".
		Uploader uploader = new Uploader(this, mSessionDirPath, server.protocol,
				server.name, server.ip, server.port,
				"/v1/sessions/sync", "file");

		try {
			uploader.uploadDirectory(localDataDir);
		} catch (IOException e) {
			// An IOException is only printed, so the three finishing steps below still run. Error
			// details reach them only through the fields set by the callbacks.
			e.printStackTrace();
		}

		dismissSyncingBar(false);
		generateWarnings();
		deleteSyncedSessions();
	}
	
	
	protected void fixIncompleteSessions(File localDataDir) {
	}
	protected void deleteSyncedSessions() {
		
	}
	protected void generateWarnings(){
		
	}
	/**
	 * Adds Report and Cancel buttons to the caller's builder and returns that same builder. The
	 * caller still has to create and show the dialog. Report sends whatever rejectedSessionList
	 * holds at the moment of the click.
	 */
	protected AlertDialog.Builder createServerRejectedDialog(AlertDialog.Builder builder) {

		builder.setPositiveButton(R.string.report,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new ReportIssueTask(parentActivity,
								rejectedSessionList).execute();
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		return builder;
	}

	protected void dismissSyncingBar(boolean error) {

	}
	

	
	protected void showFirstTimeHelp() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);
		// The dialog appears only while "firstsync" is false or unset, so it stops showing once
		// the box has been ticked.
		if (!prefs.getBoolean("firstsync", false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
			LayoutInflater inflater = LayoutInflater.from(parentActivity);
			View alertView = inflater.inflate(R.layout.alert_dialog, null);
			CheckBox cb = (CheckBox) alertView.findViewById(R.id.dontShowAgain);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor editor = prefs.edit();
					// The checkbox state is written on every change, and commit() writes it
					// synchronously. Unticking the box therefore sets the preference back to
					// false.
					editor.putBoolean("firstsync", isChecked);
					editor.commit();
				}
			});
			builder.setView(alertView).setTitle(R.string.zipsync_sync_first_title)
					.setPositiveButton(R.string.zipsync_sync_first_btn, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The server is looked up again at click time rather than taken from
							// the server field. Its name is opened as a URI in a viewer activity.
							Server selectedServer = new ServerManager(getContext()).getSelectedServer();
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedServer.name));
							parentActivity.startActivity(intent);
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

			TextView cmd = (TextView) alertView.findViewById(R.id.message);
			// The message template is filled with the dataset stored in preferences and the IP of
			// the server captured in the constructor.
			SpannableStringBuilder text = new SpannableStringBuilder(parentActivity.getResources().getString(
					R.string.zipsync_sync_first, PlayAccountUtil.getDatasetInPreferences(parentActivity), server.ip));
			cmd.setText(text);

			AlertDialog alert = builder.create();
			alert.setOnShowListener(new android.content.DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					// Once the dialog is shown, the Cancel button gets wrap-content width and zero
					// weight so that it does not stretch across the button row.
					Button b = ((AlertDialog) arg0).getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) b.getLayoutParams();
					layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
					layoutParams.weight = 0.0f;
					b.invalidate();
				}
			});
			alert.show();

		}
	}

	public Context getContext() {
		return parentActivity;
	}
	

	@Override
	public void syncState(SyncConstants.SyncState state) {

	}


	@Override
	public void serverResponse(Response response) {

	}

	@Override
	public void updatePercent(long percent) {

	}

	@Override
	public void serverRejectedSession(File rejectedFile) {
		// Entries are appended without a duplicate check, so a file reported twice appears twice
		// in the report.
		rejectedSessionList.add(rejectedFile);
	}

	@Override
	public void syncingLibInternalError(String message) {
		syncingLibExceptionMessage = message;
	}

	@Override
	public void serverError(int errorCode) {
		serverError = errorCode;
	}

	@Override
	public void initializeZipping(long fileSizeBytes) {

	}

	@Override
	public void initializeSyncing(long fileSizeBytes) {

	}
	

	/**
	 * Builds a dialog from the help_dialog layout with the given title and message and adds no
	 * buttons. Callers add their own.
	 */
	protected AlertDialog.Builder createDialogBuilder(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		LayoutInflater inflater = LayoutInflater.from(parentActivity);
		View alertView = inflater.inflate(R.layout.help_dialog, null);

		builder.setView(alertView).setTitle(title);

		TextView cmd = (TextView) alertView.findViewById(R.id.message);
		cmd.setText(message);

		return builder;
	}
	

	protected void dismissZipDialog() {

	}
	
	public ISessionSyncedListener getSessionSyncedListener() {
		return sessionSyncedListener;
	}
	public void setSessionSyncedListener(ISessionSyncedListener sessionSyncedListener) {
		this.sessionSyncedListener = sessionSyncedListener;
	}
}
