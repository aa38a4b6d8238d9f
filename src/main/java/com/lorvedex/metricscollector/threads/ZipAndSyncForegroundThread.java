/*
 * Runs the zip-and-sync flow in the foreground, reporting each step to the user through an
 * Activity. The base class calls these hooks from a worker thread, and each hook posts its UI work
 * to the activity with runOnUiThread. One inherited ProgressDialog is created for zipping, then
 * dismissed and recreated for syncing. The progress hooks update it until it is dismissed at the
 * end, and usingMb decides whether it shows kB or MB. generateWarnings turns the inherited
 * rejection list, server error code and library exception message into at most one dialog, or else
 * into a success callback.
 */
package com.lorvedex.metricscollector.threads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.asynctasks.ReportIssueTask;
import com.lorvedex.metricscollector.utils.FileUtil;
import com.lorvedex.metricscollector.utils.ZipUtility;
import com.lorvedex.upload.session.SyncConstants;

import java.io.File;

/**
 * Zips the sessions folder and then starts syncing it to the server.
 *
 */
public class ZipAndSyncForegroundThread extends ZipAndSyncThreadBase {
    /**
     * Default Constructor
     * <p>
     * UI updates are posted to the UI thread of the given activity, so
     * you should pass in the current activity.
     */
    public ZipAndSyncForegroundThread(Activity parentActivity) {
    	super(parentActivity);
    }

    /**
     * Messages are chosen in priority order (missing folder, then empty folder, then no network),
     * and only the first match is shown; if none matches, no toast appears.
     */
    @Override
    //Shows toast when no sessions found when checking sessions are available to upload in ZipAndSyncThreadBase
    protected void checkSessionsAvailableToUpload(File sessions, boolean networkReady, boolean isEnterprise) {
        Resources resources = parentActivity.getResources();
        String toastText = null;
        if (!sessions.exists()) {
            toastText = resources.getString(R.string.zipsync_nodata);
        } else if (ZipUtility.totDirSize(sessions) == 0) {
            // TODO: add better user feedback
            toastText = resources.getString(R.string.zipsync_noupdateddata);
        } else if (!networkReady) {
            // TODO: add better user feedback
            toastText = resources.getString(R.string.connect_to_network_prompt);
        }
        if (toastText != null) {
            // toastText is reassigned above, so it is copied into a final local for the Runnable,
            // and the Toast is shown on the UI thread.
            final String finalToastText = toastText;
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(parentActivity, finalToastText, Toast.LENGTH_LONG).show();
                }
            });

        }
    }

    @Override
    protected void generateWarnings() {
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Resources resources = parentActivity.getResources();
                // Rejected sessions take precedence over a server error code, where -1 means none,
                // which in turn beats a library exception; only one dialog is shown per call.
                if (!rejectedSessionList.isEmpty()) {
                    // Picks the singular or plural message from the number of rejected sessions.
                    String rejectedSessionsMessage = resources.getString(rejectedSessionList.size() == 1
                            ? R.string.syncing_error_single_session : R.string.syncing_error_multiple_sessions);
                    final AlertDialog.Builder builder = createDialogBuilder(resources.getString(R.string.syncing_error_title),
                            rejectedSessionsMessage);
                    createServerRejectedDialog(builder).create().show();
                } else if (serverError != -1) {
                    final AlertDialog.Builder builder = createDialogBuilder(resources.getString(R.string.syncingServer_error_title),
                            resources.getString(R.string.syncingServer_error_message) + serverError);
                    builder.setNeutralButton(R.string.ok, null);
                    builder.create().show();
                } else if (syncingLibExceptionMessage != null) {
                    final AlertDialog.Builder builder = createDialogBuilder(resources.getString(R.string.syncingLibrary_error_title),
                            resources.getString(R.string.syncingLibrary_error_message) + syncingLibExceptionMessage);
                    builder.setNeutralButton(R.string.ok, null);
                    builder.create().show();
                } else {
                	//Successfully synced! (if it makes it this far)
                	if (sessionSyncedListener != null){
                		sessionSyncedListener.onSessionSynced();
                	}               	
                }
            }
        });
    }

    //Hides Progress Bar before generating warnings in ZipAndSyncThreadBase
    @Override
    protected void dismissZipDialog() {
        // Dismisses the bar only while it is showing and its activity is not finishing.
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null && progressBar.isShowing() && !parentActivity.isFinishing()) {
                    progressBar.dismiss();
                }
            }
        });
    }

    @Override
    protected void dismissSyncingBar(final boolean syncSuccessful) {
        // Resources are fetched on the calling thread and captured for the toast.
        final Resources res = parentActivity.getResources();
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null && progressBar.isShowing() && !parentActivity.isFinishing()) {
                    progressBar.dismiss();
                }
                // On success the toast is followed by showFirstTimeHelp; on failure only the bar
                // is dismissed.
                if (syncSuccessful) {
                	//Show success toast
                    Toast.makeText(parentActivity,
                    		res.getString(R.string.zipsync_sync_success), Toast.LENGTH_LONG).show();  
                    
                    //Show first time help (if first time syncing a log)
                    showFirstTimeHelp();
                }
            }
        });
    }

    @Override
    protected AlertDialog.Builder createServerRejectedDialog(AlertDialog.Builder builder) {
        builder.setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Report hands the current rejected session list to ReportIssueTask and closes the
                // dialog; Cancel only closes it.
                new ReportIssueTask(parentActivity, rejectedSessionList).execute();
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder;
    }

    @Override
    public Context getContext() {
        // The activity serves as the context for the base class.
        return parentActivity;
    }

    @Override
    protected void fixIncompleteSessions(File lorvedexCommunityForeignCacheDir) {
        // Repair of incomplete sessions in the given cache folder is left to FileUtil.
        FileUtil.fixIncompleteSessions(lorvedexCommunityForeignCacheDir);
    }

    /**
     * usingMb is set on the calling thread before the dialog is built, and updatePercent later
     * divides by the same unit. Sizes are truncated by integer division: 5,242,880 bytes give a
     * max of 5 in MB mode or 5120 in kB mode.
     */
    private void initializeProgressBar(final long total, final String message) {
        //Decide if the progressBar will be using MB or KB depending on the total
        usingMb = total > KBMB_SWITCH;

        // the progress bar needs to be initialized and shown on the UI thread, so we can update it on the UI thread
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar = new ProgressDialog(parentActivity);
                // Not cancelable, so the user cannot dismiss the bar while work is running.
                progressBar.setCancelable(false);
                progressBar.setMessage(message);
                progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressBar.setProgress(0);
                if (usingMb) {
                    progressBar.setMax((int) (total / 1024 / 1024));
                } else {
                    progressBar.setMax((int) (total / 1024));
                }
                // The dialog fills the two %d slots with the current progress and the max.
                progressBar.setProgressNumberFormat(usingMb ? "%1d/%2d MB" : "%1d/%2d kB");
                progressBar.show();
            }
        });
    }

    @Override
    public void initializeZipping(long total) {
        Resources resources = parentActivity.getResources();
        this.initializeProgressBar(total, resources.getString(R.string.zipsync_compressing));
    }

    @Override
    public void initializeSyncing(long total) {
        // Both posted tasks run in order on the UI thread, so the old bar is dismissed before the
        // new one replaces the field.
        dismissZipDialog();
        Resources resources = parentActivity.getResources();
        this.initializeProgressBar(total, resources.getString(R.string.sending_logs_to) + server.name);
    }

    @Override
    public void syncState(SyncConstants.SyncState syncState) {
        Resources resources = parentActivity.getResources();
        String state = null;
        // Only PARSING and UPLOADING change the message; any other state leaves the current text
        // as it is.
        switch (syncState) {
            case PARSING:
                state = resources.getString(R.string.checking_integrity);
                break;
            case UPLOADING:
                state = resources.getString(R.string.sending_logs_to) + server.name;
                break;
            default:
                break;
        }
        if (state != null) {
            final String finalState = state;
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The bar may not exist yet when a state arrives, in which case the update is
                    // skipped.
                    if (progressBar != null) {
                        progressBar.setMessage(finalState);
                    }
                }
            });
        }
    }

    /**
     * Progress bar refresh only UI updater
     */
    @Override
    public void updatePercent(final long percent) {
        // The value is a byte count scaled by the same divisor as total, so it matches the bar's
        // max: 3,145,728 bytes in MB mode set the bar to 3.
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (usingMb) {
                    progressBar.setProgress((int) (percent / 1024 / 1024));
                } else {
                    progressBar.setProgress((int) (percent / 1024));
                }
            }
        });
    }

    /**
     * Progress of a transfer in whole percent (from UploadProgressMonitor), shown on the bar in its
     * own unit.
     */
    public void updateSyncDialog(final int percent) {
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    // Maps a 0 to 100 percentage onto the bar's own max, multiplying before
                    // dividing: max 50 at 40 percent gives 50*40/100 = 20.
                    progressBar.setProgress(progressBar.getMax() * percent / 100);
                }
            }
        });
    }
}
