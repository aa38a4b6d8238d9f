/*
 * Shows an about screen inside the navigation drawer shell, with four stacked sections: the app
 * version, "about us", "what we do" and "what we don't do". onCreate sets up the drawer page first
 * and then populate() fills its scroll view, so populate depends on setView having run. Each
 * section is a copy of the info_insert layout with a header text and a body text. Body texts pass
 * through Html.fromHtml, so their string resources may hold HTML markup.
 */
package com.lorvedex.metricscollector.activities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.TypefaceSpan;

public class AboutActivity extends BaseNavigationDrawerActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SpannableString s = new SpannableString(getResources().getString(R.string.abt_gb_title));
        s.setSpan(new TypefaceSpan(this, "ubuntu.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The fullscreen flag is set on the window before the base class builds the content view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // setView replaces the content with the drawer shell and inflates basic_info_page into it;
        // populate() can only find R.id.scrollview after this call.
        setView(R.layout.basic_info_page);
        populate();
    }

    /**
     * Builds the four sections and attaches them in a fixed order: version, about us, what we do,
     * what we don't do. The order of the addView calls is the on-screen order from top to bottom.
     */
    private void populate() {
        // A ScrollView may hold only one direct child, so the sections are stacked in this
        // vertical LinearLayout first.
        LinearLayout ll = new LinearLayout(this);
        ScrollView sv = findViewById(R.id.scrollview);
        // These defaults are shown if the package lookup below throws NameNotFoundException: build
        // 0, version "1.0".
        int verCode = 0;
        String verName = "1.0";
        try {
            verCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

            verName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the view is attached only later, through the LinearLayout.
        View applicationVersion = inflater.inflate(R.layout.info_insert, null, false);
        TextView version_title = applicationVersion.findViewById(R.id.header);
        version_title.setText(R.string.abt_app_version);
        TextView version= applicationVersion.findViewById(R.id.content);
        {
            // With versionName "2.3" and versionCode 17, this becomes the ver string, then ": 2.3
            // ", then the build string, then ": 17".
            String ver = getString(R.string.ver) + ": " + verName + " " + getString(R.string.build) + ": " +
                    verCode;
            version.setText(Html.fromHtml(ver));
        }

        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View aboutUs = inflater.inflate(R.layout.info_insert, null, false);
        TextView about_us_title = aboutUs.findViewById(R.id.header);
        about_us_title.setText(R.string.abt_us);
        TextView about_us = aboutUs.findViewById(R.id.content);
        {
            String aboutusmsg = getResources().getString(R.string.abt_us_msg);
            about_us.setText(Html.fromHtml(aboutusmsg));
        }

        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View whatWeDo = inflater.inflate(R.layout.info_insert, null, false);
        TextView what_we_do_title = whatWeDo.findViewById(R.id.header);
        what_we_do_title.setText(R.string.what_we_do);
        TextView what_we_do = whatWeDo.findViewById(R.id.content);
        {
            String whatwedomsg = getResources().getString(R.string.what_we_do_msg);
            what_we_do.setText(Html.fromHtml(whatwedomsg));
        }

        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View whatWeDontDo = inflater.inflate(R.layout.info_insert, null, false);
        TextView what_we_dont_do_title = whatWeDontDo.findViewById(R.id.header);
        what_we_dont_do_title.setText(R.string.what_we_dont_do);
        TextView what_we_dont_do = whatWeDontDo.findViewById(R.id.content);
        {
            String whatwedontdomsg = getResources().getString(R.string.what_we_dont_do_msg);
            what_we_dont_do.setText(Html.fromHtml(whatwedontdomsg));
        }

        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(applicationVersion);
        ll.addView(aboutUs);
        ll.addView(whatWeDo);
        ll.addView(whatWeDontDo);
        sv.addView(ll);
    }
}
