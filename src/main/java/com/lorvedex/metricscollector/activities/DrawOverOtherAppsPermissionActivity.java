/*
 * Step in the tutorial flow that explains how to allow drawing over other apps, with an
 * instruction image. Tapping next opens the system overlay-permission settings screen and starts
 * CheckDrawOverOtherAppsService, passing this class in the "class" extra.
 */
package com.lorvedex.metricscollector.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvedex.errors.AppLogger;
import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.service.CheckDrawOverOtherAppsService;

public class DrawOverOtherAppsPermissionActivity extends TutorialBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This class sets no layout of its own; the views below must come from the one set up by
        // the superclass's onCreate.
        super.onCreate(savedInstanceState);

        TextView tv = findViewById(R.id.permission_guide);
        tv.setText(R.string.enable_overlay_instructions);

        ImageView imageView = findViewById(R.id.usage_stats_instructions);
        imageView.setImageDrawable(getDrawable(R.drawable.lorvedex_allow));

        OnClickListener oclBtnNext = new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                Intent checkDrawOverOtherAppsService = new Intent(getBaseContext(), CheckDrawOverOtherAppsService.class);
                checkDrawOverOtherAppsService.putExtra("class", DrawOverOtherAppsPermissionActivity.class);
                // startActivity runs first. If no activity handles the settings action, it throws,
                // the service is never started, and the exception is only logged.
                try {
                    startActivity(intent);
                    startService(checkDrawOverOtherAppsService);
                } catch (ActivityNotFoundException ex) {
                    AppLogger.logException(ex, false);
                }
            }
        };

        findViewById(R.id.next).setOnClickListener(oclBtnNext);
    }
}
