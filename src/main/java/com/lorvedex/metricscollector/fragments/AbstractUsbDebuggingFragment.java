package com.lorvedex.metricscollector.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.service.UsbDebuggingMonitorService;

public abstract class AbstractUsbDebuggingFragment extends TutorialBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // switch to next fragment if usb debugging is already enabled
        if (adbIsEnabled()) {
            // Swapping to ShowUrlFragment does not stop this method, so the rest of the page is
            // still built and returned.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.layout_holder, new ShowUrlFragment())
                    .setTransition(8194)
                    .commit();
        }
        final View v = super.onCreateView(inflater, container, savedInstanceState);

        ((ImageView) v.findViewById(R.id.tutorialMainImage)).setImageResource(R.drawable.ic_tutorialbackground);
        ImageView imageView = (ImageView)v.findViewById(R.id.tutoriaImageOnTop);
        imageView.setImageResource(R.drawable.adb_enable);
        imageView.setVisibility(View.VISIBLE);
        ((TextView) v.findViewById(R.id.tutorial_page_title)).setText(R.string.tutorial_title_3);
        ((TextView) v.findViewById(R.id.tutorial_page_message)).setText(R.string.tutorial_message_3);

        ((Button) v.findViewById(R.id.actionButton)).setText(R.string.enable);
        ((Button) v.findViewById(R.id.actionButton)).setOnClickListener(view -> {
            // start the monitor service
            final Intent intent = new Intent(getActivity().getBaseContext(), UsbDebuggingMonitorService.class);
            // If no developer-settings activity exists, the exception is swallowed and the monitor
            // service is not started.
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                getActivity().startService(intent);
            }catch (ActivityNotFoundException e){}
        });

        return v;
    }

    private boolean adbIsEnabled() {
        // Reads the global ADB_ENABLED key through Settings.Secure.getInt. An unset value reads as
        // 0, so only exactly 1 counts as enabled.
        return Settings.Secure.getInt(parentActivity.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }

}
