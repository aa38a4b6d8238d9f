package com.lorvedex.metricscollector.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.service.UsageStatsMonitorService;
import com.lorvedex.metricscollector.utils.GoogleAPIUtils;

/**
 * Screen asking for usage access. When access is already granted it closes at once and, inside the
 * tutorial, passes on to UsbActivity.
 */
public class UsageStatsActivity extends Activity {
    boolean isPartOfTutorial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // if this should happen,then this activity will call the next activity afterwards
        isPartOfTutorial = getIntent().getBooleanExtra("isitpartoftutorial", true);

        if (GoogleAPIUtils.isUsageStatsEnabled(getApplicationContext()) ) {
            // finish() does not end onCreate, so the tutorial hand-off below still runs.
            finish();

            if (isPartOfTutorial) {
                Class<?> goToClass = UsbActivity.class;
                Intent intentGoNext = new Intent(getBaseContext(), goToClass);
                startActivity(intentGoNext);
            }

        } else {

            setContentView(R.layout.enable_usage_stats);

            ImageView instructionsView = (ImageView) findViewById(R.id.usage_stats_instructions);
            DecelerateInterpolator sDecelerator = new DecelerateInterpolator(2f);
            // true makes the set apply its own decelerate interpolator to both child animations.
            AnimationSet as = new AnimationSet(true);

            as.setInterpolator(sDecelerator);
            // Slides the instructions up from 250 px below their place to their final position
            // over one second.
            TranslateAnimation ta = new TranslateAnimation(0, 0, 250, 0);
            ta.setDuration(1000);
            ta.setStartTime(-1);

            as.addAnimation(ta);
            AlphaAnimation aa = new AlphaAnimation(0, 1);
            aa.setDuration(1000);
            // The fade starts 500 ms into the slide, so the image is only fully visible at 1500
            // ms.
            aa.setStartOffset(500);
            aa.setStartTime(-1);

            as.addAnimation(aa);

            instructionsView.setAnimation(as);

            AlphaAnimation da = new AlphaAnimation(0, 1);
            da.setDuration(750);
            da.setStartTime(-1);
            // The next button fades in from 1000 ms to 1750 ms, after the instructions are mostly
            // in place.
            da.setStartOffset(1000);

            findViewById(R.id.next).setAnimation(da);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intentEnableUsageStats = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    Intent intentStartMonitor = new Intent(getBaseContext(), UsageStatsMonitorService.class);
                    intentStartMonitor.putExtra("isitpartoftutorial", isPartOfTutorial);
                    try {
                        startActivity(intentEnableUsageStats);
                        // The monitor service is started only if the settings screen opened,
                        // because a missing settings activity throws before this line.
                        startService(intentStartMonitor);
                    } catch (ActivityNotFoundException anf) {
                        // Could not configure usage stats
                    }
                }
            };

            findViewById(R.id.next).setOnClickListener(onClickListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from settings with access granted closes the screen. This path never starts
        // UsbActivity itself.
        if(GoogleAPIUtils.isUsageStatsEnabled(getApplicationContext())) {
            finish();
        }
    }
}
