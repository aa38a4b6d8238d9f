/*
 * Choice screen that hands its answer back to the calling activity through setResult. Both buttons
 * finish with RESULT_OK and a "freeUser" extra: true to continue on community, false to go to pro.
 * Back finishes with RESULT_CANCELED and no data.
 */
package com.lorvedex.metricscollector.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.lorvedex.metricscollector.R;

public class UpdateToCommunityAppActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.community_update);

        // One Intent is shared by both listeners. Each click overwrites "freeUser" just before
        // finishing, so the result holds the value from the button tapped.
        final Intent intent = new Intent();
        final Activity activity = this;

        Button continueOnCommunityButton = findViewById(R.id.continue_community);
        continueOnCommunityButton.setOnClickListener(view -> {
            intent.putExtra("freeUser", true);
            activity.setResult(RESULT_OK, intent);
            activity.finish();
        });

        TextView goToProButton = findViewById(R.id.goToProButton);
        goToProButton.setOnClickListener(view -> {
            intent.putExtra("freeUser", false);
            activity.setResult(RESULT_OK, intent);
            activity.finish();
        });

    }

    @Override
    public void onBackPressed() {
        // No Intent is passed, so the caller receives null data together with the canceled code.
        setResult(RESULT_CANCELED);
        finish();
    }

}
