/*
 * Builds a static help screen by inflating info_insert rows, each with a header and a content text
 * view, and filling them from string resources or inline text. onCreate sets up the base activity
 * and its layout, then calls populate. populate stacks rows in a vertical LinearLayout and puts
 * that layout into the page's scroll view.
 */
package com.lorvedex.metricscollector.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.TypefaceSpan;

public class HelpActivity extends BaseNavigationDrawerActivity {

    @Override
    public void onCreate(Bundle savedInstance) {
        SpannableString sString = new SpannableString(getResources().getString(R.string.action_bar_help));
        sString.setSpan(new TypefaceSpan(this, "ubuntu.ttf"), 0, sString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        super.onCreate(savedInstance);

        // populate looks up R.id.scrollview, so the layout holding it has to be in place before
        // populate runs.
        setView(R.layout.basic_info_page);

        getWindow().setFlags(1024, 1024);

        populate();

    }


    private void populate() {

        LinearLayout linearLayout = new LinearLayout(this);
        ScrollView scrollView = findViewById(R.id.scrollview);

        // Each row is a fresh inflation with no parent and attachToRoot false, so the row gets its
        // layout params when it is added to the LinearLayout. The header and content ids are
        // looked up inside that row, not in the activity.
        View row1 = ((LayoutInflater) getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.info_insert, null, false);
        TextView title1 = row1.findViewById(R.id.header);
        TextView desc1 = row1.findViewById(R.id.content);
        title1.setText(R.string.help_title);
        // help_desc goes through Html.fromHtml, so markup in the resource renders as styled text.
        // The next row's description is set as plain resource text.
        desc1.setText(Html.fromHtml(getResources().getString(R.string.help_desc)));

        View row2 = ((LayoutInflater) getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.info_insert, null, false);
        TextView title2 = row2.findViewById(R.id.header);
        TextView desc2 = row2.findViewById(R.id.content);
        title2.setText(R.string.cont_help_title);
        desc2.setText(R.string.contextual_help_desc);

        View row3 = ((LayoutInflater) getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.info_insert, null, false);
        TextView title3 = row3.findViewById(R.id.header);
        TextView desc3 = row3.findViewById(R.id.content);
        title3.setText("What We Don't Do");
        desc3.setText(Html.fromHtml("While the LorveDex App is capable of recording in depth metrics in regards to performance and battery consumption, we do not allow it to generate a LorveDex Score for the following reasons:\n\n1) Our scores are generated in laboratory conditions to ensure a fair methodology.\n\n2) To avoid confusion between scores generated via the public app and Certified Scores."));

        // A ScrollView takes one direct child, so the rows are stacked top to bottom in this
        // single vertical layout, and that layout is what gets added.
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(row1);
        linearLayout.addView(row2);
        scrollView.addView(linearLayout);

    }
}
