package com.lorvedex.metricscollector.fragments;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvedex.errors.AppLogger;
import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.asynctasks.RequestStoragePermissionsTask;
import com.lorvedex.metricscollector.service.StoragePermissionMonitorService;
import com.lorvedex.metricscollector.utils.GenUtils;

public class AbstractStoragePermissionFragment extends TutorialBaseFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        // With no permission needed, the page is swapped for UsbDebuggingFragment right away. The
        // view built by the superclass is still returned below.
        if (!GenUtils.needToRequestStoragePermission(parentActivity)){
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.layout_holder, new UsbDebuggingFragment())
                    .commit();
        } else {

            ((ImageView) v.findViewById(R.id.tutorialMainImage)).setImageResource(R.drawable.ic_tutorialbackground);
            ImageView imageView = (ImageView)v.findViewById(R.id.tutoriaImageOnTop);
            imageView.setImageResource(R.drawable.lorvedex_allow);
            imageView.setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.tutorial_page_title)).setText(R.string.allow_storage_permission);
            ((TextView) v.findViewById(R.id.tutorial_page_message)).setText(R.string.need_files_permission);

            ((Button) v.findViewById(R.id.actionButton)).setText(R.string.enable);
            ((Button) v.findViewById(R.id.actionButton)).setOnClickListener(view -> {
                // ask again in-app if a rationale may be shown, otherwise open the app settings
                if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(parentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(parentActivity, Manifest.permission.READ_EXTERNAL_STORAGE) ) {
                            new RequestStoragePermissionsTask(parentActivity,
                                    getString(R.string.allow_storage_prompt), false).execute();
                }  else {
                    final Intent intentPermission = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The "package:" URI selects this app's own details page in system settings.
                    intentPermission.setData(Uri.parse("package:" + parentActivity.getPackageName()));

                    // start the monitor service
                    final Intent intentMonitor = new Intent(parentActivity.getBaseContext()
                            , StoragePermissionMonitorService.class);
                    // The monitor service starts only if the settings screen opened. If no
                    // activity handles the intent, the exception is logged and the service is not
                    // started.
                    try{
                        startActivity(intentPermission);
                        parentActivity.startService(intentMonitor);
                    }catch (ActivityNotFoundException e){
                        AppLogger.logException(e,false);
                    }
                }
            });
        }

        return v;
    }

}
