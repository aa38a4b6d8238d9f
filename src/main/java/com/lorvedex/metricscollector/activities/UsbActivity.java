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
import com.lorvedex.metricscollector.service.UsbDebuggingMonitorService;

/**
 * Activity form of UsbDebuggingFragment. Shown while USB debugging is off; it opens the developer
 * settings with UsbDebuggingMonitorService, which moves on to ShowUrlActivity once ADB is on.
 */
public class UsbActivity extends TutorialBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // USB debugging is already on, so go straight to the next screen.
        if (adbIsEnabled()) {
            startActivity(new Intent(getBaseContext(), ShowUrlActivity.class));
            finish();
        }

        ((TextView) findViewById(R.id.permission_guide)).setText(R.string.tutorial_message_3);
        ((ImageView) findViewById(R.id.usage_stats_instructions)).setImageDrawable(getDrawable(R.drawable.adb_enable));

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The monitor service starts only if the developer settings opened.
                Intent monitor = new Intent(getBaseContext(), UsbDebuggingMonitorService.class);
                try {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                    startService(monitor);
                } catch (ActivityNotFoundException e) {
                    AppLogger.logException(e, false);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back with USB debugging on closes this screen; the monitor service opens the
        // next one.
        if (adbIsEnabled()) {
            finish();
        }
    }

    private boolean adbIsEnabled() {
        return Settings.Global.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }
}
