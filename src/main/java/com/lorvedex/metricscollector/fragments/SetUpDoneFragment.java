package com.lorvedex.metricscollector.fragments;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.service.UnplugDeviceMonitorService;

public class SetUpDoneFragment extends TutorialBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When plugged in, the unplug monitor starts and the page shows. Otherwise the dashboard
        // opens and no view is returned.
        if (deviceIsPluggedIn()) {
            // start the USB unplug monitoring
            final Intent intent = new Intent(getActivity().getBaseContext(), UnplugDeviceMonitorService.class);
            getActivity().startService(intent);
        } else {
            startDashboard();
			return null;
        }


        final View v = super.onCreateView(inflater, container, savedInstanceState);
		
		((ImageView) v.findViewById(R.id.tutorialMainImage)).setImageResource(R.drawable.ic_setupdone);
		((TextView) v.findViewById(R.id.tutorial_page_title)).setText(R.string.tutorial_title_5);
		((TextView) v.findViewById(R.id.tutorial_page_message)).setText(R.string.tutorial_message_5);
		v.findViewById(R.id.noPCButton).setVisibility(View.INVISIBLE);

		final Button button = (Button) v.findViewById(R.id.actionButton);
		button.setText(R.string.finish);
		button.setOnClickListener(view -> startDashboard());

		return v;
	}

	@Override
	public void onStop() {
        // Leaving this page while unplugged finishes the host activity. When plugged in it stays.
        if (!deviceIsPluggedIn()) {
            getActivity().finish();
        }

		super.onStop();
	}


    private boolean deviceIsPluggedIn() {
        // A null receiver only reads the last sticky battery broadcast; nothing is registered.
        final Intent batteryStatus = getActivity()
                .getBaseContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // A missing extra reads as -1. Only USB and AC count, so wireless charging reads as
        // unplugged.
        final int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        final boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        final boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        return acCharge || usbCharge;
    }

}
