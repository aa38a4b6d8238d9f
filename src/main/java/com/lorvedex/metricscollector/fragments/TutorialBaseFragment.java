package com.lorvedex.metricscollector.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.activities.DashboardActivity;
import com.lorvedex.metricscollector.service.UnplugDeviceMonitorService;
import com.lorvedex.metricscollector.utils.GenUtils;

/**
 * Shared base that supplies the tutorial layout, the no-PC exit prompt and the switch to
 * DashboardActivity.
 */
public abstract class TutorialBaseFragment extends Fragment {

    /** The activity that this fragment is bound to */
    Activity parentActivity;

    /**
     * Initialization of the fragment.
     * Here the parent activity is initialized and the drawer lock mode is set to {@link DrawerLayout#LOCK_MODE_LOCKED_CLOSED}
     * to disable drawer swipe.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached for the click handlers below; it stays null until onCreate has run.
        parentActivity = getActivity();
        // The host activity must contain R.id.drawer_layout, or setDrawerLockMode throws
        // NullPointerException.
        DrawerLayout drawerLayout = getActivity().findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    }

    /**
     * Initial creation of the views of fragments.
     *
     * @param inflater the LayoutInflater to inflate the layout
     * @param container the parent container that the fragment is attached to
     * @param savedInstanceState Saved information from the previous state if the fragment is recreated
     * @return a reference to the view of the fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tutorial, container, false);

        Button noPCButton = v.findViewById(R.id.noPCButton);
        noPCButton.setOnClickListener(v1 -> {
            AlertDialog.Builder ab = new AlertDialog.Builder(parentActivity);
            ab.setTitle(R.string.pc_required_title);
            ab.setMessage(R.string.pc_required_message);
            // Exit calls GenUtils.exitApp and then finishes the parent activity; the cancel
            // handler does nothing.
            ab.setPositiveButton(R.string.exit, (dialog, which) -> {
                GenUtils.exitApp(parentActivity);
                parentActivity.finish();
            });
            ab.setNegativeButton(R.string.cancel, (dialog, which) -> {
            });
            ab.show();
        });

        return v;
    }

    /**
     * Starts the DashboardActivity, stops the UnplugDeviceMonitorService and finishes the current activity.
     */
    protected void startDashboard() {
        Intent dashboard_intent = new Intent(getActivity().getBaseContext(), DashboardActivity.class);
        // The unplug monitor is stopped before the dashboard activity starts.
        getActivity().stopService(new Intent(getActivity().getBaseContext(), UnplugDeviceMonitorService.class));
        startActivity(dashboard_intent);
        // Finishing removes this activity from the back stack, so Back from the dashboard does not
        // come back here.
        getActivity().finish();
    }
}
