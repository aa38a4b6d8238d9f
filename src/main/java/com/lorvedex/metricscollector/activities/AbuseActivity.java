/*
 * Fullscreen screen whose text can contain tappable links, with two buttons: contact opens the
 * contact URL from resources in whatever app handles ACTION_VIEW, and close ends the app's task.
 * Pressing Back also calls finishAffinity, so this screen and the activities below it with the
 * same affinity all finish.
 */
package com.lorvedex.metricscollector.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorvedex.metricscollector.R;

public class AbuseActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.abuse);
        TextView tv = findViewById(R.id.text_with_link);
        // Without LinkMovementMethod, links in the text would show but would not respond to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        OnClickListener oclBtnContact= new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getResources().getString(R.string.abuse_action_contact_us_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        };

        // Kept in a local variable because inside the anonymous listener, this refers to the
        // listener and not to the activity.
        AbuseActivity currentActivity = this;
        OnClickListener oclBtnClose= new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentActivity.finishAffinity();
            }
        };

        findViewById(R.id.contact).setOnClickListener(oclBtnContact);
        findViewById(R.id.close).setOnClickListener(oclBtnClose);
    }

    @Override
    public void onBackPressed() {
        finishAffinity();
    }
}
