/*
 * Lets the user choose installed apps, system apps included, that are not yet on the dashboard,
 * and returns the chosen package names. onCreate starts a contextual action bar and a progress
 * dialog, then starts InstalledAppsLoader. Its installedAppsLoaded callback drops the packages
 * listed in the "dashApps" extra, sorts the rest into the adapter and schedules icon loading. Each
 * appIconLoaded callback stores an icon in mIcons and counts up. When every listed app has
 * reported, the dialog closes and the list is redrawn. Adding the selection returns RESULT_OK with
 * "selectedApps"; closing the action bar returns a result of 0.
 */
package com.lorvedex.metricscollector.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.adapters.AppComparator;
import com.lorvedex.metricscollector.adapters.InstalledAppsAdapter;
import com.lorvedex.metricscollector.asynctasks.AppIconLoader;
import com.lorvedex.metricscollector.asynctasks.InstalledAppsLoader;
import com.lorvedex.metricscollector.cab.AddDashboardCAB;
import com.lorvedex.metricscollector.dataclasses.App;
import com.lorvedex.metricscollector.interfaces.IActionModeDestroyedListener;
import com.lorvedex.metricscollector.interfaces.IAppIconLoadedListener;
import com.lorvedex.metricscollector.interfaces.IAppsAddedToDashboard;
import com.lorvedex.metricscollector.interfaces.IInstalledAppsLoadedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class InstalledAppsActivity
        extends BaseNavigationDrawerActivity
        implements IActionModeDestroyedListener, IAppIconLoadedListener, IAppsAddedToDashboard, IInstalledAppsLoadedListener {

    /**
     * Passed to InstalledAppsLoader.load, so system apps are listed as well.
     */
    private static final boolean INCLUDE_SYSTEM_APPS = true;

    private ActionMode mActionModeAdd;
    private AddDashboardCAB mActionModeAddDashCB;
    private InstalledAppsAdapter mInstalledAppsAdapter;
    private ListView mInstalledAppsList;
    private ProgressDialog mProgressDialog;
    /**
     * Package names in the order they were selected; tapping an app a second time removes it.
     */
    private ArrayList<String> mSelectedApps;
    /**
     * Comes from the "dashApps" intent extra. installedAppsLoaded loops over it without a null
     * check, so callers must supply it.
     */
    private ArrayList<String> mDashApps;
    /**
     * Counts icon callbacks. When it equals the number of listed apps, loading is complete.
     */
    private int iconsLoadedCount = 0;
    /**
     * Given to the adapter in onCreate while still empty; filled only by appIconLoaded.
     */
    private HashMap<String, Drawable> mIcons;
    private Drawable defIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The drawer shell is set up directly, without setView, so no toolbar is loaded; the
        // action mode takes its place at the top.
        setContentView(R.layout.nav_drawer_layout);
        inflateLayout(R.layout.installed_apps);

        mInstalledAppsList = findViewById(R.id.allappList);
        mInstalledAppsList.setOnItemClickListener(mInstalledAppsOnItemClickListener);

        mActionModeAddDashCB = new AddDashboardCAB(this, this);
        mSelectedApps = new ArrayList();
        mIcons = new HashMap<>();
        // The add action stays disabled until at least one app is selected.
        mActionModeAddDashCB.setAddEnabled(false);
        mActionModeAdd = startSupportActionMode(mActionModeAddDashCB);
        mActionModeAdd.setTitle(R.string.sel_apps_to_add);
        mInstalledAppsAdapter = new InstalledAppsAdapter(getApplicationContext());
        mInstalledAppsAdapter.setIcons(mIcons);

        // An indeterminate dialog that stays up until the last icon arrives or the activity is
        // destroyed.
        mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.installed_apps_loading), true);

        Bitmap bitmap = getDefIcon();
        // Decoded once and reused for every app whose icon comes back null.
        defIcon = new BitmapDrawable(getApplicationContext().getResources(), bitmap);

        mDashApps = (ArrayList) getIntent().getSerializableExtra("dashApps");

        loadInstalledApps();
    }

    private Bitmap getDefIcon() {
        return BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.defappicon);
    }

    private void loadInstalledApps() {
        InstalledAppsLoader installedAppsLoader = new InstalledAppsLoader(this);
        installedAppsLoader.setContext(getApplicationContext());
        installedAppsLoader.load(INCLUDE_SYSTEM_APPS);
    }

    /**
     * Copies the map's values into a list, sorts them with AppComparator and gives the list to the
     * adapter.
     */
    private void modifyAdapterData(HashMap<String, App> apps, InstalledAppsAdapter mAdapter) {
        ArrayList<App> appList = new ArrayList(apps.values());
        Collections.sort(appList, new AppComparator());
        mAdapter.setListItems(appList);
    }

    @Override
    public void installedAppsLoaded(HashMap<String, App> installedApps) {
        // The adapter is attached even when installedApps is null; in that case nothing else
        // happens and the progress dialog stays open.
        mInstalledAppsList.setAdapter(mInstalledAppsAdapter);
        if (installedApps != null) {
            // Removes by map key, so only dashboard entries matching a key in installedApps are
            // dropped.
            for (String dashApp : mDashApps) {
                installedApps.remove(dashApp);
            }
            // The prompt is shown but the method carries on. With an empty list no icon callback
            // ever arrives, so the progress dialog closes only in onDestroy.
            if (installedApps.size() == 0) {
                goBackToDashboard();
            }
            modifyAdapterData(installedApps, mInstalledAppsAdapter);
            mInstalledAppsAdapter.notifyDataSetChanged();
            // Icon loading is queued on the list's UI thread to run after this callback returns,
            // rather than starting inside it.
            mInstalledAppsList.post(new Runnable() {
                @Override
                public void run() {
                    InstalledAppsActivity.this.loadIcons();
                }
            });
        }
    }

    private void goBackToDashboard() {
        // A dialog is not shown on an activity that is already finishing.
        if(!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.no_more_apps);
            builder.setMessage(R.string.all_apps_added);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // No result is set on this path, so the caller receives
                            // RESULT_CANCELED.
                            InstalledAppsActivity.this.finish();
                        }
                    }
            );
            builder.show();
        }
    }

    private OnItemClickListener mInstalledAppsOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
            InstalledAppsAdapter mAdapter = (InstalledAppsAdapter) InstalledAppsActivity.this.mInstalledAppsList.getAdapter();
            App mApp = mAdapter.getApps().get(pos);

            // Selection is stored on the App object itself, so the adapter can draw it as checked.
            mApp.setChecked(!mApp.getChecked());

            if (mApp.getChecked()) {
                mSelectedApps.add(mApp.getPackageName());
            } else {
                mSelectedApps.remove(mApp.getPackageName());
            }

            // For example, tapping A and then B gives a size of 2 and the title "selected 2 apps",
            // built from the resource strings. Tapping A again brings it back to 1.
            if (mSelectedApps.size() > 0) {
                mActionModeAddDashCB.setAddEnabled(true);

                String apps = getResources().getString(R.string.apps);
                String selected = getResources().getString(R.string.selected);
                mActionModeAdd.setTitle(selected + " " + mSelectedApps.size() + " " + apps);
            } else {
                mActionModeAdd.setTitle(R.string.sel_apps_to_add);
                mActionModeAddDashCB.setAddEnabled(false);
            }

            if (mActionModeAdd != null) {
                // Makes the action mode rebuild its menu, so the new enabled state of the add
                // action takes effect.
                mActionModeAdd.invalidate();
            }

            mAdapter.notifyDataSetChanged();
        }
    };

    private void loadInstalledAppIcon(App app) {
        AppIconLoader appIconLoader = new AppIconLoader(this);
        appIconLoader.setApp(app);
        appIconLoader.setContext(getApplicationContext());
        appIconLoader.load();
    }

    /**
     * Synchronized, so the map update and the counter increment for one callback happen together.
     * With 40 apps, only the 40th callback dismisses the dialog and redraws the list. The == check
     * means any extra callbacks after that do neither.
     */
    @Override
    public synchronized void appIconLoaded(String packageId, Drawable icon) {
        if (icon == null) {
            mIcons.put(packageId, defIcon);
        } else {
            mIcons.put(packageId, icon);
        }

        iconsLoadedCount++;

        if (iconsLoadedCount == mInstalledAppsAdapter.getApps().size()) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            mInstalledAppsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses a progress dialog that is still showing, so its window is not leaked when the
        // activity goes away.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void actionModeDestroyed(int mode) {
        setResult(0, null);
        finish();
    }

    @Override
    public void appsAdded() {
        Intent intentResult = new Intent();
        intentResult.putExtra("selectedApps", mSelectedApps);
        // -1 is RESULT_OK; the caller reads the package names from "selectedApps".
        setResult(-1, intentResult);
        finish();
    }

    /**
     * Clears any earlier icons, then starts one AppIconLoader for each app in the adapter. Each
     * loader reports back through appIconLoaded.
     */
    private void loadIcons() {
        if(mIcons != null) {
            mIcons.clear();
        }

        if(mInstalledAppsAdapter != null) {
            List<App> appList = mInstalledAppsAdapter.getApps();

            if(appList != null) {
                for (App application : appList) {
                    loadInstalledAppIcon(application);
                }
            }
        }
    }
}
