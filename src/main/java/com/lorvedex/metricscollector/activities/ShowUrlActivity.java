/*
 * Waiting screen shown while set-up finishes on a computer. onCreate reads launch flags from the
 * "onlaunch" preferences, swaps in shorter text for returning users and starts a thread that polls
 * ProcessUtils.helperDaemonRunning every 100 ms. When the poll returns nonzero, alertDash stores
 * "firstsetupdone", opens UnplugDeviceActivity on the UI thread and finishes. onDestroy interrupts
 * the poll. On API N and above, a non-cancelable dialog keeps appearing until OK stores
 * "firstrunandroidn" as false.
 */
package com.lorvedex.metricscollector.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.TypefaceSpan;
import com.lorvedex.metricscollector.utils.ProcessUtils;

public class ShowUrlActivity extends BaseNavigationDrawerActivity {
    /**
     * Kept in a field so onDestroy can interrupt it. An interrupt during sleep throws, which ends
     * the loop without navigating.
     */
    private Thread daemonThread;

    /**
     * Shared by onCreate, the dialog's OK handler and alertDash, which all read or write flags in
     * the same "onlaunch" file.
     */
    private SharedPreferences onLaunchPrefs;

    @Override
    public void onCreate(Bundle savedInstance) {

        onLaunchPrefs = getSharedPreferences("onlaunch", Context.MODE_PRIVATE);
        // Both flags default to true when absent, so a fresh install gets the tutorial text and,
        // on N and above, the dialog.
        boolean firsttime = onLaunchPrefs.getBoolean("firstrun", true);
        boolean oneshottime = onLaunchPrefs.getBoolean("firstrunandroidn", true);

        //Keep the screen on while waiting
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstance);
        setView(R.layout.computer);

        // Polling starts before the first-run branch, so it runs for both new and returning users.
        daemonchecker();
        //Replace tutorial if Not first launch
        if ( ! firsttime ) {
            TextView sec1 = findViewById(R.id.title);
            TextView sec1_2 = findViewById(R.id.titletext);
            TextView sec1_3 = findViewById(R.id.link);

            Resources resources = getResources();
            String oldtext = resources.getString(R.string.website_link);
            // device_ready_NotFirst is a format string that receives website_link as its argument,
            // so the link appears inside the text. The separate link view is then made INVISIBLE,
            // which keeps its space in the layout, unlike GONE.
            String newtext = resources.getString(R.string.device_ready_NotFirst, oldtext);
            sec1.setText(R.string.continue_on_computer_NotFirst);
            sec1.setGravity(Gravity.CENTER_HORIZONTAL);
            sec1.setTextColor(Color.parseColor("#ff7302"));
            sec1.setTypeface(null, Typeface.BOLD);
            sec1_2.setText(newtext);
            sec1_2.setGravity(Gravity.CENTER_HORIZONTAL);
            sec1_3.setVisibility(View.INVISIBLE);
        }

        SpannableString sString = new SpannableString(getResources().getString(R.string.tut_gb_setup));
        sString.setSpan(new TypefaceSpan(this, "ubuntu.ttf"), 0, sString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        getWindow().setFlags(1024, 1024);

        // The dialog needs both the API check and the flag. For example, on API 23 with the flag
        // unset, it shows; once OK is tapped, it does not show again.
        if ( (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && oneshottime ) {
            launchUpdateDesktopClientDialog();
        }
    }

    private void launchUpdateDesktopClientDialog() {
        // Skips building the dialog when the activity is already finishing, since a dialog cannot
        // be shown for a window that is going away.
        if ( ! isFinishing() ) {
            new AlertDialog.Builder(this, R.style.Lorvedex_Material_Alert_Dialog).setTitle(R.string.androidM_dialog_title)
                    .setMessage(R.string.androidM_dialog_message)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // commit writes synchronously, so the flag is stored before the next
                            // launch reads it.
                            onLaunchPrefs.edit().putBoolean("firstrunandroidn", false).commit();
                        }
                    }).setIcon(R.drawable.warningtriangle).show();
        }
    }

    public void daemonchecker() {
        daemonThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Poll until the helper daemon is running
                    while (true) {
                        // The sleep comes before each check, so the earliest detection is after
                        // 100 ms. The loop ends only on a nonzero result or an exception.
                        sleep(100);
                        int daemon = ProcessUtils.helperDaemonRunning();
                        // Any nonzero value counts as running, not just a particular code.
                        if (daemon != 0) {
                            break;
                        }
                    }
                    alertDash();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        daemonThread.start();
    }

    @Override
    public void onDestroy() {
        if (daemonThread != null) {
            daemonThread.interrupt();
        }
        super.onDestroy();
    }

    public void alertDash() {
        // Called from the polling thread, so the preference write, startActivity and finish are
        // posted to the UI thread.
        ShowUrlActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The helper runs, so the set-up is done: later launches go to the dashboard.
                onLaunchPrefs.edit().putBoolean("firstsetupdone", false).commit();
                Intent intent = new Intent(ShowUrlActivity.this, UnplugDeviceActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise it opens DashboardActivity without finishing
        // this one, so the polling thread keeps running.
        if ( drawerLayout.isDrawerOpen(GravityCompat.START) ) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            startActivity(new Intent(this, DashboardActivity.class));
        }
    }

}
