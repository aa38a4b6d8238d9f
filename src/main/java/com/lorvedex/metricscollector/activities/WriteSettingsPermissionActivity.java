/*
 * Guides the user to allow writing system settings. It reuses the animated permission layout with
 * its own text and image. Pressing next opens the system write-settings screen and starts
 * CheckWriteSettingsService. The service is told this activity's class through a "class" extra.
 */
package com.lorvedex.metricscollector.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvedex.errors.AppLogger;
import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.service.CheckWriteSettingsService;

public class WriteSettingsPermissionActivity extends TutorialBaseActivity {

        public WriteSettingsPermissionActivity() {}

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            ((TextView)findViewById(R.id.permission_guide)).setText(R.string.enable_write_settings);
            ((ImageView)findViewById(R.id.usage_stats_instructions)).setImageDrawable(getDrawable(R.drawable.lorvedex_allow));

            View.OnClickListener nextClicked = new View.OnClickListener() {
                @Override
                public void onClick(View view){
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                    Intent serviceIntent = new Intent(getBaseContext(), CheckWriteSettingsService.class);
                    // The class object is put in as a Serializable extra under the key "class".
                    serviceIntent.putExtra("class", WriteSettingsPermissionActivity.class);

                    // If no activity handles the settings action, startActivity throws before
                    // startService runs, so the service starts only when the settings screen
                    // opened. The exception is logged without being rethrown.
                    try {
                        startActivity(intent);
                        startService(serviceIntent);
                    } catch (ActivityNotFoundException anfex) {
                        AppLogger.logException(anfex, false);
                    }
                }
            };

            findViewById(R.id.next).setOnClickListener(nextClicked);
        }
}
