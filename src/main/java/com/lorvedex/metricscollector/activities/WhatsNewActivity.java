package com.lorvedex.metricscollector.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.view.WindowManager;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.fragments.NewGBAccountFragment;
import com.lorvedex.metricscollector.fragments.NewGBFFragment;
import com.lorvedex.metricscollector.fragments.NewGBWFragment;
import com.lorvedex.metricscollector.fragments.NewGBXFragment;
import com.lorvedex.metricscollector.fragments.NewWelcomeFragment;
import com.lorvedex.metricscollector.interfaces.OnNextFragmentPressedListener;

/**
 * Pager of five intro pages. Leaving the last page opens ShowFlowChartActivity, and an OK result
 * from it closes this screen as well.
 */
public class WhatsNewActivity extends Activity implements OnNextFragmentPressedListener {

    // Supplies the "what's new" pages shown in the pager.
    MyAdapter mAdapter;
    ViewPager mPager;
    private final int SHOW_FLOW_ACTIVITY_CODE = 2;

    int currentFragment = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.whats_new);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        mPager = (ViewPager) findViewById(R.id.pager);

        mAdapter = new MyAdapter(getFragmentManager());
        mPager.setAdapter(mAdapter);
    }

    public void goToNextFragment() {
        // On the last page (index NUM_ITEMS - 1 = 4) the pager does not advance. The flow
        // continues to the next activity instead.
        if (mPager.getCurrentItem() == mAdapter.getCount() - 1) {
            goToNextActivity();
        } else {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1);
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves to the previous page and only leaves the activity from page 0.
        if (mPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    /* ancestor methods */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passing RESULT_OK up lets each activity in the chain finish in turn. Any other result
        // keeps this screen open on its last page.
        if(requestCode == SHOW_FLOW_ACTIVITY_CODE && resultCode == RESULT_OK) {
            // end the activity cascade
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    /* custom methods */

    protected void goToNextActivity() {
        // make sure never to show the account login window automatically again
        setShowAccountTutorialFalse();

        Class<?> nextActivityClass = ShowFlowChartActivity.class;
        Intent nextActivityIntent = new Intent(this, nextActivityClass);
        startActivityForResult(nextActivityIntent, SHOW_FLOW_ACTIVITY_CODE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    private void setShowAccountTutorialFalse() {
        // Mode 0 is MODE_PRIVATE. Readers must use this exact file name and the key spelling
        // below.
        SharedPreferences localPreferences = getSharedPreferences("accountTutorial", 0);
        SharedPreferences.Editor editor = localPreferences.edit();
        editor.putBoolean("showAccountTutotial", false);
        // commit writes synchronously, so the flag is stored before the next activity starts.
        editor.commit();
    }

    /* embedded subclasses */

    public class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            // Indices outside 0..4 yield null. NUM_ITEMS must stay equal to the number of cases.
            switch (i) {
                case 0: fragment = new NewWelcomeFragment(); break;
                case 1: fragment = new NewGBWFragment(); break;
                case 2: fragment = new NewGBXFragment(); break;
                case 3: fragment = new NewGBFFragment(); break;
                case 4: fragment = new NewGBAccountFragment(); break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

    }

    static final int NUM_ITEMS = 5;

    @Override
    public void buttonPressed() {
        goToNextFragment();
    }
}
