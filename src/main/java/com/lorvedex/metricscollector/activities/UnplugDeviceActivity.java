package com.lorvedex.metricscollector.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.service.UnplugDeviceMonitorService;

/**
 * Shown while the device is connected. The monitor service is started on each resume while the
 * device is plugged in.
 */
public class UnplugDeviceActivity extends BaseNavigationDrawerActivity {

    @Override
    public void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);

        setView(R.layout.unplugdevice);

        getWindow().setFlags(1024, 1024);

        //Unplug to dash
        findViewById(R.id.dashboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //go back to the dashboard and stop monitoring the connection
                Intent intent = new Intent(UnplugDeviceActivity.this, DashboardActivity.class);
                startActivity(intent);
                // The service is stopped only on this explicit exit to the dashboard.
                stopService(new Intent(getBaseContext(), UnplugDeviceMonitorService.class));
                finish();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so coming back after unplugging closes the screen instead of
        // restarting the service.
        if (!deviceIsPluggedIn()) {
            finish();
        } else {
            //We should start the service here only if the device is currently plugged in.
            startService(new Intent(getBaseContext(), UnplugDeviceMonitorService.class));
        }
    }

    @Override
    public void onStop() {
        //This is to deal with situations like leaving the app and coming back
        //to it when the device is disconnected
        if (!deviceIsPluggedIn()) {
            // Checked before super.onStop so a disconnected device does not leave this screen on
            // the back stack.
            finish();
        }

        super.onStop();
    }


    /**
     * Checks whether the device is plugged in over AC or USB
     *
     * @return a boolean to indicate the answer
     */
    private boolean deviceIsPluggedIn() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver registers nothing and just returns the sticky ACTION_BATTERY_CHANGED
        // intent.
        Intent batteryStatus = getBaseContext().registerReceiver(null, filter);

        // -1 when the extra is absent, which counts as not plugged in. Only AC and USB count, so
        // any other plug type also returns false.
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean isPluggedIn = false;

        switch(plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                isPluggedIn = true;
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                isPluggedIn = true;
                break;
            default:
                break;
        }

        return isPluggedIn;
    }
}
