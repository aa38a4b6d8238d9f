/*
 * Hosts the tutorial screens as fragments in one full-screen activity whose starting screen comes
 * from the launching intent. onCreate picks the first fragment through getFragment. loadNextScreen
 * swaps in later screens, and the storage permission callback moves on to USB debugging through
 * it. When the activity runs as part of the tutorial, back presses are counted: the first shows a
 * hint and the second closes the whole task. A back stack change resets that count.
 */
package com.lorvedex.metricscollector.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lorvedex.metricscollector.Constants;
import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.fragments.CommunityWelcomeFragment;
import com.lorvedex.metricscollector.fragments.ProWelcomeFragment;
import com.lorvedex.metricscollector.fragments.ShowUrlFragment;
import com.lorvedex.metricscollector.fragments.StoragePermissionFragment;
import com.lorvedex.metricscollector.fragments.TutorialBaseFragment;
import com.lorvedex.metricscollector.fragments.UsbDebuggingFragment;
import com.lorvedex.metricscollector.utils.GenUtils;

public class TutorialActivity extends BaseNavigationDrawerActivity {
    FragmentManager fragmentManager;
    /**
     * Counts back presses while in the tutorial, and is read by onBackPressed: 1 shows the hint
     * and 2 or more exits.
     */
    int backButtonTimesPressed = 0;
    /**
     * Set from the "isitpartoftutorial" extra, which defaults to false, so a launch without it
     * gets normal back behaviour.
     */
    boolean isPartOfTutorial;

    public TutorialActivity() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide the status bar
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.nav_drawer_layout);
        findViewById(R.id.app_bar_small_layout).setVisibility(View.GONE);
        // The extra must hold a TutorialScreen, because switching on a null enum in getFragment
        // throws NullPointerException.
        Constants.TutorialScreen tutScreen = (Constants.TutorialScreen) getIntent().getSerializableExtra("tut_start_screen");
        // The fragment is built before the transaction, so a screen that maps to null reaches
        // replace as null.
        TutorialBaseFragment tutFrag = getFragment(tutScreen);
        fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.layout_holder, tutFrag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
        isPartOfTutorial = getIntent().getBooleanExtra("isitpartoftutorial", false);

        // Any back stack change starts the back-press count over, so two presses that have a
        // navigation between them do not exit.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> backButtonTimesPressed = 0);
    }

    /**
     * Maps each listed tutorial screen to a new fragment instance. Any other value returns null.
     */
    protected TutorialBaseFragment getFragment(Constants.TutorialScreen tutScreen) {
        switch (tutScreen) {
            case WELCOME:
                return new CommunityWelcomeFragment();
            case WELCOME_PRO:
                return new ProWelcomeFragment();
            case STORAGE:
                return new StoragePermissionFragment();
            case USB_DEBUGGING:
                return new UsbDebuggingFragment();
            case GET_LAUNCHER:
                return new ShowUrlFragment();
            default:
                return null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // GenUtils decides from the request code and results whether this callback is a granted
        // storage request.
        boolean permissionGranted = GenUtils.storagePermissionGranted(requestCode, permissions, grantResults);
        // Only a granted storage permission writes the assets and moves on to the USB debugging
        // screen. A denial leaves the current screen in place.
        if (permissionGranted) {
            // Storage is writable now, so write the assets
            GenUtils.writeAssets(this, null, false);
            // Storage is always followed by the USB debugging screen, whichever screen asked for
            // the permission.
            TutorialBaseFragment nextFrag = new UsbDebuggingFragment();
            loadNextScreen(nextFrag);
        }
    }

    @Override
    public void onBackPressed() {
        if (isPartOfTutorial) {
            backButtonTimesPressed++;
            // The first press only warns. Any later press while the counter is not reset calls
            // finishAffinity, which finishes this activity and the ones below it in the same task.
            if (backButtonTimesPressed == 1) {
                Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
            } else {
                finishAffinity();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Replaces the current screen with a slide-in from the right. No transaction here adds to the
     * back stack, so back does not return to the previous screen. commitAllowingStateLoss does not
     * throw when it runs after the state is saved, as it can from the permission callback.
     */
    public void loadNextScreen(TutorialBaseFragment nextFrag) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .replace(R.id.layout_holder, nextFrag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .commitAllowingStateLoss();
    }
}
