/*
 * First tutorial screen. It shows the welcome layout, and when begin is tapped it moves to the
 * next step and finishes itself, so back does not return here. The next step depends on the API
 * level: StoragePermissionActivity with the "isitpartoftutorial" extra above Lollipop, or
 * UsbActivity otherwise.
 */
package com.lorvedex.metricscollector.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.TypefaceSpan;

public class TutorialWelcomeActivity extends BaseNavigationDrawerActivity {

    @Override
    public void onCreate(Bundle savedInstance) {

        SpannableString sString = new SpannableString(getResources().getString(R.string.tut_gb_setup));
        sString.setSpan(new TypefaceSpan(this, "ubuntu.ttf"), 0, sString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        super.onCreate(savedInstance);

        getWindow().setFlags(1024, 1024);

        setView(R.layout.welcome);

        findViewById(R.id.begin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                // The test is strictly greater than LOLLIPOP, so API 21 itself goes to
                // UsbActivity, while 22 and above go to the permission screen.
                if ((android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)) {
                    intent = new Intent(TutorialWelcomeActivity.this, StoragePermissionActivity.class);
                    // The extra is set only on this path. UsbActivity gets an intent with no
                    // extras.
                    intent.putExtra("isitpartoftutorial", true);
                } else {
                    intent = new Intent(TutorialWelcomeActivity.this, UsbActivity.class);
                }
                startActivity(intent);
                finish();
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();


    }


}
