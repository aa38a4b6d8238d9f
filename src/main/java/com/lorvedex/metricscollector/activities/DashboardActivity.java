package com.lorvedex.metricscollector.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.adapters.AppComparator;
import com.lorvedex.metricscollector.adapters.AppComparatorBat;
import com.lorvedex.metricscollector.adapters.AppComparatorPerf;
import com.lorvedex.metricscollector.adapters.DashboardAdapter;
import com.lorvedex.metricscollector.asynctasks.AppIconLoadFromFile;
import com.lorvedex.metricscollector.asynctasks.DashboardLoader;
import com.lorvedex.metricscollector.asynctasks.DashboardWriter;
import com.lorvedex.metricscollector.asynctasks.LogDeleter;
import com.lorvedex.metricscollector.broadcastreceivers.LogsDeletedReceiver;
import com.lorvedex.metricscollector.broadcastreceivers.PackageReceiver;
import com.lorvedex.metricscollector.cab.RemoveDashboardCAB;
import com.lorvedex.metricscollector.dataclasses.App;
import com.lorvedex.metricscollector.dataclasses.Score;
import com.lorvedex.metricscollector.interfaces.IActionModeDestroyedListener;
import com.lorvedex.metricscollector.interfaces.IAppsCompareSelectedListener;
import com.lorvedex.metricscollector.interfaces.IAppsRemovedFromDashboard;
import com.lorvedex.metricscollector.interfaces.IAppsWrittenListener;
import com.lorvedex.metricscollector.interfaces.ICompareLogsSelectedListener;
import com.lorvedex.metricscollector.interfaces.IDashIconLoadedListener;
import com.lorvedex.metricscollector.interfaces.IDashboardLoadedListener;
import com.lorvedex.metricscollector.interfaces.IInstallStatusChangedListener;
import com.lorvedex.metricscollector.interfaces.ILogsDeletedListener;
import com.lorvedex.metricscollector.interfaces.IScoreLoadedListener;
import com.lorvedex.metricscollector.interfaces.LateralButtonsPressedListener;
import com.lorvedex.metricscollector.threads.GBScoreLoader;
import com.lorvedex.metricscollector.utils.GenUtils;
import com.lorvedex.metricscollector.utils.speedo.Speedo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The main screen. It lists the apps on the dashboard (one dash.msg each under
 * /sdcard/lorvedex/dashboard/), shows the picked app on the speedo gauge, adds apps chosen in
 * InstalledAppsActivity, removes apps, sorts by score and opens an app's sessions from its play
 * button.
 */
public class DashboardActivity extends BaseNavigationDrawerActivity
        implements LateralButtonsPressedListener, IAppsRemovedFromDashboard, IAppsCompareSelectedListener,
        ICompareLogsSelectedListener, IActionModeDestroyedListener, IInstallStatusChangedListener,
        ILogsDeletedListener, IDashboardLoadedListener, IAppsWrittenListener, IDashIconLoadedListener,
        IScoreLoadedListener {

    private static final int ADD_APPS_REQUEST = 1;
    // The folder DashboardLoader and DashboardWriter use, one sub-folder per package.
    private static final String DASH_DIR = "/sdcard//lorvedex/dashboard/";

    private ListView mDashList;
    private DashboardAdapter mDashAdapter;
    private HashMap<String, Drawable> mIcons;
    private Speedo mSpeedo;
    private String mSpeedoPackage;
    private Comparator<App> mComparator;
    private RemoveDashboardCAB mRemoveDashCB;
    private ActionMode mActionModeRem;
    private ArrayList<String> mSelectedApps;
    private PackageReceiver mPackageReceiver;
    private LogsDeletedReceiver mLogsDeletedReceiver;
    private String mPreviousActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView(R.layout.dashboard_activity);
        setBarTitle(getString(R.string.nav_dashboard));

        mIcons = new HashMap<>();
        mSelectedApps = new ArrayList<>();
        mComparator = new AppComparator();
        mDashAdapter = new DashboardAdapter(this, getResources());
        mDashAdapter.setIcons(mIcons);
        mDashAdapter.setLatButtonListener(this);
        mDashAdapter.setListItems(new ArrayList<App>());
        mDashList = findViewById(R.id.dashlist);
        mDashList.setAdapter(mDashAdapter);
        mDashList.setOnItemClickListener(mSpeedoOnItemClickListener);
        mSpeedo = new Speedo(this, (LinearLayout) findViewById(R.id.speedo_holder), getResources());
        mSpeedo.hideSpeedo();

        mPreviousActivity = getIntent().getStringExtra("previousActivity");
        // The drawer hands its apps over; they show until dash.msg has been read again.
        HashMap<String, App> apps = (HashMap<String, App>) getIntent().getSerializableExtra("installedAppsBundle");
        if (apps != null) {
            showApps(apps);
        }

        mPackageReceiver = new PackageReceiver();
        mPackageReceiver.addListener(this);
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addDataScheme("package");
        registerReceiver(mPackageReceiver, packageFilter);

        mLogsDeletedReceiver = new LogsDeletedReceiver();
        mLogsDeletedReceiver.addListener(this);
        registerReceiver(mLogsDeletedReceiver, new IntentFilter("LogsDeleted"));

        loadDashboard();
    }

    private void loadDashboard() {
        DashboardLoader dashboardLoader = new DashboardLoader(this);
        dashboardLoader.setContext(getApplicationContext());
        dashboardLoader.load();
    }

    @Override
    public void dashLoaded(HashMap<String, App> apps) {
        showApps(apps);
        // Each app's icon and scores arrive on their own.
        for (App app : mDashAdapter.getApps()) {
            AppIconLoadFromFile iconLoader = new AppIconLoadFromFile(this);
            iconLoader.setApp(app);
            iconLoader.setContext(getApplicationContext());
            iconLoader.loadIcon();

            GBScoreLoader scoreLoader = new GBScoreLoader(getApplicationContext(), this);
            scoreLoader.setPackageName(app.getPackageName());
            scoreLoader.start();
        }
    }

    private void showApps(HashMap<String, App> apps) {
        mApps = apps;
        mDashAdapter.setListItems(new ArrayList<>(apps.values()));
        sortApps();
        if (apps.isEmpty()) {
            mSpeedo.hideSpeedo();
            return;
        }
        mSpeedo.showSpeedo();
        // The speedo keeps its app; the first app stands in when that one is gone.
        App speedoApp = mDashAdapter.getApps().get(0);
        for (App app : mDashAdapter.getApps()) {
            if (app.getPackageName().equals(mSpeedoPackage)) {
                speedoApp = app;
            }
        }
        showOnSpeedo(speedoApp);
    }

    private void sortApps() {
        Collections.sort(mDashAdapter.getApps(), mComparator);
        mDashAdapter.notifyDataSetChanged();
    }

    private void showOnSpeedo(App speedoApp) {
        mSpeedoPackage = speedoApp.getPackageName();
        for (App app : mDashAdapter.getApps()) {
            app.setSelectedForSpeedo(app == speedoApp);
        }
        mSpeedo.setIcon(mIcons.get(mSpeedoPackage));
        // The speedo reads the app's scores once its logs are loaded, so without scores it waits
        // for scoreLoaded.
        if (speedoApp.isScorePresent()) {
            mSpeedo.setApp(speedoApp);
        }
    }

    private App findApp(String packageName) {
        for (App app : mDashAdapter.getApps()) {
            if (app.getPackageName().equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    private ArrayList<String> dashPackages() {
        ArrayList<String> packages = new ArrayList<>();
        for (App app : mDashAdapter.getApps()) {
            packages.add(app.getPackageName());
        }
        return packages;
    }

    @Override
    public void dashIconLoaded(String packageName, Drawable drawable) {
        mIcons.put(packageName, drawable);
        mDashAdapter.notifyDataSetChanged();
        if (packageName.equals(mSpeedoPackage)) {
            mSpeedo.setIcon(drawable);
        }
    }

    @Override
    public void scoreLoaded(final String packageName, final float perfScore, final int batScore) {
        // GBScoreLoader calls from its own thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                App app = findApp(packageName);
                if (app == null) {
                    return;
                }
                app.setScore(new Score(perfScore, batScore));
                sortApps();
                if (app.isSelectedForSpeedo()) {
                    mSpeedo.setApp(app);
                }
            }
        });
    }

    private OnItemClickListener mSpeedoOnItemClickListener = (av, v, pos, id) -> showOnSpeedo(mDashAdapter.getApps().get(pos));

    private OnItemClickListener mRemoveOnItemClickListener = (av, v, pos, id) -> {
        // The list has already toggled the row's checked state.
        String packageName = mDashAdapter.getApps().get(pos).getPackageName();
        if (mDashList.isItemChecked(pos)) {
            mSelectedApps.add(packageName);
        } else {
            mSelectedApps.remove(packageName);
        }
        mRemoveDashCB.setRemEnabled(mSelectedApps.size() > 0);
        if (mSelectedApps.size() > 0) {
            mActionModeRem.setTitle(getString(R.string.selected) + " " + mSelectedApps.size() + " " + getString(R.string.apps));
        } else {
            mActionModeRem.setTitle(R.string.sel_apps_to_remove);
        }
        mActionModeRem.invalidate();
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.dash_add_apps:
                // InstalledAppsActivity leaves out the apps already here.
                Intent intent = new Intent(this, InstalledAppsActivity.class);
                intent.putExtra("dashApps", dashPackages());
                startActivityForResult(intent, ADD_APPS_REQUEST);
                return true;
            case R.id.dash_remove_apps:
                startRemoveMode();
                return true;
            case R.id.dash_sort_perf:
                mComparator = new AppComparatorPerf();
                sortApps();
                return true;
            case R.id.dash_sort_bat:
                mComparator = new AppComparatorBat();
                sortApps();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ADD_APPS_REQUEST && resultCode == RESULT_OK) {
            DashboardWriter dashboardWriter = new DashboardWriter(this);
            dashboardWriter.setContext(getApplicationContext());
            dashboardWriter.setApps((ArrayList<String>) data.getSerializableExtra("selectedApps"));
            dashboardWriter.write();
        }
    }

    @Override
    public void appsWritten() {
        loadDashboard();
    }

    private void startRemoveMode() {
        mSelectedApps.clear();
        mRemoveDashCB = new RemoveDashboardCAB(this, this);
        mActionModeRem = startActionMode(mRemoveDashCB);
        mActionModeRem.setTitle(R.string.sel_apps_to_remove);
        // While the bar is up, a tap picks a row for removal and the row shows activated.
        mDashList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mDashList.setOnItemClickListener(mRemoveOnItemClickListener);
    }

    @Override
    public void appsRemoved() {
        LogDeleter logDeleter = new LogDeleter();
        logDeleter.addListener(this);
        // Dashboard folders, not session logs: the deleter answers with dashItemsDeleted.
        logDeleter.setIsMetricsLog(false);
        logDeleter.setBaseDir(new File(DASH_DIR));
        logDeleter.setSelectedLogs(new ArrayList<>(mSelectedApps));
        logDeleter.delete();
    }

    @Override
    public void dashItemsDeleted() {
        if (mActionModeRem != null) {
            mActionModeRem.finish();
        }
        loadDashboard();
    }

    @Override
    public void logsDeleted(String packageName, boolean logsPresent) {
        // Fewer sessions change the app's scores, and an app that is not installed leaves with its
        // last session.
        loadDashboard();
    }

    @Override
    public void actionModeDestroyed(int nr) {
        // Only the remove bar (1) is started on this screen.
        mActionModeRem = null;
        mSelectedApps.clear();
        mDashList.clearChoices();
        mDashList.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mDashList.setOnItemClickListener(mSpeedoOnItemClickListener);
    }

    @Override
    public void appsSelectedForCompare() {
        // Comparing is hidden in this version, as the compare button of DetailedLogsActivity is,
        // so no control here starts the compare bars.
    }

    @Override
    public void compareLogsSelected() {
        // See appsSelectedForCompare.
    }

    @Override
    public void installStatusChanged(String packageName, String installed) {
        // A reload keeps an app while it is installed or has sessions, and drops it otherwise.
        if (findApp(packageName) != null) {
            loadDashboard();
        }
    }

    @Override
    public void playButtonPressed(String packageName) {
        openSessions(packageName);
    }

    @Override
    public void chartButtonPressed(String packageName) {
        openSessions(packageName);
    }

    @Override
    public void downloadPressed(String packageName) {
        // No control on this screen has a download button.
    }

    private void openSessions(String packageName) {
        // Named by class name, so the dashboard builds without the chart screens that
        // DetailedLogsActivity needs.
        Intent intent = new Intent();
        intent.setClassName(this, "com.lorvedex.metricscollector.activities.DetailedLogsActivity");
        intent.putExtra("com.lorvedex.metricscollector.PackageName", packageName);
        intent.putExtra("com.lorvedex.metricscollector.AppName", findApp(packageName).getTitle());
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Reached from a session summary, the screens below belong to the finished recording, so
        // back leaves the app instead of returning to them.
        if (mPreviousActivity != null && !drawerLayout.isDrawerOpen(Gravity.START)) {
            GenUtils.exitApp(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mPackageReceiver);
        unregisterReceiver(mLogsDeletedReceiver);
        super.onDestroy();
    }
}
