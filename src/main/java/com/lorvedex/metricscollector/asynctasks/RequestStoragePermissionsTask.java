/*
 * Asks the user for external storage read and write permissions, optionally after an explanatory
 * dialog. The message is parsed from HTML when the task is built. When showNotification is true,
 * the dialog is built on the worker thread and shown on the UI thread. Pressing OK and cancelling
 * both lead to the same permission request.
 */
package com.lorvedex.metricscollector.asynctasks;

import android.Manifest;
import android.app.Activity;
import android.os.AsyncTask;
import android.text.Spanned;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.utils.GenUtils;

public class RequestStoragePermissionsTask extends AsyncTask<Void, Void, Void> {

    Activity activity;
    Spanned message = null;
    boolean showNotification = true;

    /**
     * Uses the default prompt resource and leaves showNotification at true, so the dialog is
     * shown.
     */
    public RequestStoragePermissionsTask(Activity activity){
       this.activity = activity;
       message = GenUtils.fromHtml(activity.getString(R.string.allow_permission_prompt));
    }

    public RequestStoragePermissionsTask(Activity activity, String message, boolean showNotification){
        this.activity = activity;
        this.message = GenUtils.fromHtml(message);
        this.showNotification = showNotification;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if(showNotification){
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(message)
                    .setPositiveButton(activity.getString(R.string.OK), (dialog, which) -> {
                        requestStoragePermissions();
                    });

            builder.setOnCancelListener(dialog -> requestStoragePermissions());

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // doInBackground runs off the UI thread, and showing a dialog there would
                    // fail, so it is posted to the activity.
                    builder.create().show();
                }
            });
        } else {
            requestStoragePermissions();
        }



        return null;
    }

    private void requestStoragePermissions() {
        // Request code 0 is the value the activity's permission result callback receives for this
        // request.
        ActivityCompat.requestPermissions(activity,new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        }, 0);
    }
}
