/*
 * Setup screen that asks for external storage access before moving on to UsbActivity. On creation
 * it skips ahead when GenUtils reports that no request is needed. Otherwise it shows the guide and
 * either re-prompts through RequestStoragePermissionsTask, when Android says a rationale should be
 * shown, or animates the instructions and lets the next button open the app's system settings
 * page. The permission result callback and onResume move on or close once access is in place.
 */
package com.lorvedex.metricscollector.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.asynctasks.RequestStoragePermissionsTask;
import com.lorvedex.metricscollector.service.StoragePermissionMonitorService;
import com.lorvedex.metricscollector.utils.GenUtils;

public abstract class BaseStoragePermissionActivity extends TutorialBaseActivity {
    /**
     * Subclasses hide the toolbar here; it is called before any views are looked up in onCreate.
     */
    abstract protected void disableToolbar();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Activity parentActivity = this;

        disableToolbar();

        // When access is already in place, the next screen starts and this one finishes, though
        // the rest of onCreate still runs.
        if (!GenUtils.needToRequestStoragePermission(this)) {
            startNextActivity();
            finish();
        }

        TextView instructions = (TextView) findViewById(R.id.permission_guide);
        instructions.setText(R.string.need_files_permission);

        ImageView allowAccess = (ImageView) findViewById(R.id.usage_stats_instructions);
        allowAccess.setImageDrawable(getDrawable(R.drawable.lorvedex_allow));


        View.OnClickListener b = new View.OnClickListener() {
            public void onClick(View v) {
                // A rationale flag for either permission retries the in-app prompt; otherwise the
                // app's details settings page is opened so the user can grant access by hand.
                if (ActivityCompat.shouldShowRequestPermissionRationale(parentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(parentActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    new RequestStoragePermissionsTask(parentActivity, getString(R.string.allow_storage_prompt), true).execute();
                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    final Intent permissionMonitor = new Intent(BaseStoragePermissionActivity.this.getBaseContext(), StoragePermissionMonitorService.class);
                    try {
                        startActivity(intent);
                        // The monitor service starts only after the settings activity has
                        // launched; if no activity handles the intent, both are skipped and the
                        // exception is logged.
                        startService(permissionMonitor);
                    } catch (ActivityNotFoundException e) {
                        com.lorvedex.errors.AppLogger.logException(e, false);
                    }
                }
            }
        };

        findViewById(R.id.next).setOnClickListener(b);

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            new RequestStoragePermissionsTask(this, getString(R.string.allow_storage_prompt), true).execute();
        } else {
            animateSecondInstruction();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (!GenUtils.needToRequestStoragePermission(this)) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The counter is inherited; the first press only warns with a toast, and any later press
        // closes every activity in the task through finishAffinity.
        backButtonTimesPressed++;
        if (backButtonTimesPressed == 1) {
            Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
        } else {
            finishAffinity();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (GenUtils.storagePermissionGranted(requestCode, permissions, grantResults)) {
            // Storage is writable now, so write the assets
            GenUtils.writeAssets(this, null, false);
            startNextActivity();
        } else {
            // A denial returns to the animated instructions so the user can try again with the
            // next button.
            animateSecondInstruction();
        }
    }

    private void startNextActivity() {
        Intent intent = new Intent(getBaseContext(), UsbActivity.class);
        startActivity(intent);
    }
}
