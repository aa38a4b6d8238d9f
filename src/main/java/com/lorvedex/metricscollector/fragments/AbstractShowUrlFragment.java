package com.lorvedex.metricscollector.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.app.FragmentActivity;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.activities.DashboardActivity;
import com.lorvedex.metricscollector.activities.TutorialActivity;
import com.lorvedex.metricscollector.utils.ProcessUtils;

public class AbstractShowUrlFragment extends TutorialBaseFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The flag stays on the host window after this fragment leaves, so it affects the whole
        // activity.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Starts background polling first, then checks once right away. A nonzero result from
        // helperDaemonRunning counts as running.
        daemonchecker();

        int res = ProcessUtils.helperDaemonRunning();

        if (res != 0) {
            startActivity(new Intent(getActivity(), DashboardActivity.class));
            getActivity().finish();
        }

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		((ImageView) v.findViewById(R.id.tutorialMainImage)).setImageResource(R.drawable.ic_welcome2);
		((TextView) v.findViewById(R.id.tutorial_page_message)).setText(R.string.tutorial_message_4_1);
		v.findViewById(R.id.get_link_container).setVisibility(View.VISIBLE);

		v.findViewById(R.id.actionButton).setVisibility(View.GONE);
		return v;

	}

    public void daemonchecker() {

        // Polls every 100 ms until a nonzero result. Any exception, including an interrupt, ends
        // polling without calling daemonStarted.
        Thread checkerThread = new Thread() {

            public void run() {

            boolean daemonrunning = false;

                while (!daemonrunning) {

                    try {

                        sleep(100);
                        int res = ProcessUtils.helperDaemonRunning();

                        if (res != 0) {

                            daemonrunning = true;
                            // Runs on the polling thread, not the main thread.
                            daemonStarted();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }

                }
            }
        };
        checkerThread.start();
    }

    public void daemonStarted() {

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prfs = getActivity().getSharedPreferences("onlaunch", 0);
        SharedPreferences.Editor editor = prfs.edit();
        editor.putBoolean("firstsetupdone", false);
        editor.commit();

        FragmentActivity activity = getActivity();

        // Only a TutorialActivity host moves on to SetUpDoneFragment. Any other host gets just the
        // preference write.
        if (activity instanceof TutorialActivity) {
            ((TutorialActivity) activity).loadNextScreen(new SetUpDoneFragment());
        }
    }


    }
