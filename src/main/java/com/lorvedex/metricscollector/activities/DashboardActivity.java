package com.lorvedex.metricscollector.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lorvedex.metricscollector.Constants;
import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.adapters.AppComparator;
import com.lorvedex.metricscollector.adapters.AppComparatorBat;
import com.lorvedex.metricscollector.adapters.AppComparatorPerf;
import com.lorvedex.metricscollector.adapters.DashboardAdapter;
import com.lorvedex.metricscollector.asynctasks.AppIconLoadFromFile;
import com.lorvedex.metricscollector.asynctasks.DaemonExtractorLauncherTask;
import com.lorvedex.metricscollector.asynctasks.DashboardLoader;
import com.lorvedex.metricscollector.asynctasks.DashboardWriter;
import com.lorvedex.metricscollector.asynctasks.GetAllowanceTask;
import com.lorvedex.metricscollector.asynctasks.LogDeleter;
import com.lorvedex.metricscollector.broadcastreceivers.LogsDeletedReceiver;
import com.lorvedex.metricscollector.broadcastreceivers.PackageReceiver;
import com.lorvedex.metricscollector.cab.RemoveDashboardCAB;
import com.lorvedex.metricscollector.dataclasses.App;
import com.lorvedex.metricscollector.dataclasses.Score;
import com.lorvedex.metricscollector.dataclasses.Summary;
import com.lorvedex.metricscollector.interfaces.GetAllowanceListener;
import com.lorvedex.metricscollector.interfaces.IActionModeDestroyedListener;
import com.lorvedex.metricscollector.interfaces.IAppsCompareSelectedListener;
import com.lorvedex.metricscollector.interfaces.IAppsRemovedFromDashboard;
import com.lorvedex.metricscollector.interfaces.IAppsWrittenListener;
import com.lorvedex.metricscollector.interfaces.ICompareLogsSelectedListener;
import com.lorvedex.metricscollector.interfaces.IDashIconLoadedListener;
import com.lorvedex.metricscollector.interfaces.IDashboardLoadedListener;
import com.lorvedex.metricscollector.interfaces.IInstallStatusChangedListener;
import com.lorvedex.metricscollector.interfaces.ILogsDeletedListener;
import com.lorvedex.metricscollector.interfaces.IRootTaskResult;
import com.lorvedex.metricscollector.interfaces.IScoreLoadedListener;
import com.lorvedex.metricscollector.interfaces.LateralButtonsPressedListener;
import com.lorvedex.metricscollector.interfaces.SummaryWriterListener;
import com.lorvedex.metricscollector.service.MetricsService;
import com.lorvedex.metricscollector.service.MetricsServiceBase;
import com.lorvedex.metricscollector.threads.GBScoreLoader;
import com.lorvedex.metricscollector.utils.GBUserManager;
import com.lorvedex.metricscollector.utils.GoogleAPIUtils;
import com.lorvedex.metricscollector.utils.ProcessUtils;
import com.lorvedex.metricscollector.utils.ServerResponse;
import com.lorvedex.metricscollector.utils.ServiceParams;
import com.lorvedex.metricscollector.utils.speedo.Speedo;

import de.norvatec.holocircularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The main screen: the apps on the dashboard (one dash.msg folder each) and the speedo gauge of the
 * app picked. Apps are added from the installed ones and removed; the list sorts by name,
 * performance or battery; a row's play button records the app, the gauge's chart button opens its
 * sessions.
 */
public class DashboardActivity extends BaseNavigationDrawerActivity implements LateralButtonsPressedListener,
        IAppsRemovedFromDashboard, IAppsCompareSelectedListener, ICompareLogsSelectedListener,
        IActionModeDestroyedListener, IInstallStatusChangedListener, ILogsDeletedListener, IDashboardLoadedListener,
        IAppsWrittenListener, IDashIconLoadedListener, IScoreLoadedListener, IRootTaskResult, SummaryWriterListener,
        GetAllowanceListener {

    private static final int ADD_APPS_REQUEST = 1;
    private static final int OVERLAY_REQUEST = 2;
    private static final String DASH_DIR = "/sdcard//lorvedex/dashboard/";

    private ListView mDashList;
    private DashboardAdapter mDashAdapter;
    private Speedo mSpeedo;
    private App mSpeedoApp;
    private final HashMap<String, Drawable> mIcons = new HashMap<>();
    private Comparator<App> mComparator = new AppComparator();
    private RemoveDashboardCAB mRemoveCAB;
    private ActionMode mRemoveMode;
    private PackageReceiver mPackageReceiver;
    private LogsDeletedReceiver mLogsDeletedReceiver;
    /** The app the play button asked to record, and the recording service while it is bound. */
    private String mRecordPackage;
    private ServiceConnection mRecording;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView(R.layout.dashboard_activity);
        setBarTitle(getString(R.string.dashboard_title));

        mDashList = findViewById(R.id.dashlist);
        mDashAdapter = new DashboardAdapter(this, getResources());
        mDashAdapter.setLatButtonListener(this);
        mDashAdapter.setIcons(mIcons);
        mDashList.setAdapter(mDashAdapter);
        mDashList.setOnItemClickListener(mOnItemClickListener);

        // The bars' titles, text sizes and colours are layout attributes in the library, which this
        // build's layouts cannot give, so they are set here.
        float sp = getResources().getDisplayMetrics().scaledDensity;
        int[][] bars = {{R.id.perfBar, R.string.perf_rating, R.string.speedo_perf_rear},
                {R.id.batBar, R.string.bat_rating, R.string.speedo_bat_rear}};
        for (int[] ids : bars) {
            CircularProgressBar bar = findViewById(ids[0]);
            bar.setTitle(getString(ids[1]));
            bar.setRearTitle(getString(ids[2]));
            bar.setTitleTextSize(12 * sp);
            bar.setPercentTextSize(24 * sp);
            bar.setProgressColor(Color.rgb(0xFF, 0x8F, 0x00));
            bar.setProgressBackgroundColor(Color.rgb(0x60, 0x60, 0x60));
        }
        mSpeedo = new Speedo(this, (LinearLayout) findViewById(R.id.speedo_holder), getResources());
        // Hidden until an app with a score is on it.
        mSpeedo.hideSpeedo();

        mPackageReceiver = new PackageReceiver();
        mPackageReceiver.addListener(this);
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addDataScheme("package");
        register(mPackageReceiver, packageFilter);
        mLogsDeletedReceiver = new LogsDeletedReceiver();
        mLogsDeletedReceiver.addListener(this);
        register(mLogsDeletedReceiver, new IntentFilter("LogsDeleted"));

        // The drawer hands over the apps it already has; otherwise they are read from storage.
        @SuppressWarnings("unchecked")
        HashMap<String, App> apps = (HashMap<String, App>) getIntent().getSerializableExtra("installedAppsBundle");
        if (apps != null) {
            dashLoaded(apps);
        } else {
            loadDashboard();
        }
    }

    private void register(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mPackageReceiver);
        unregisterReceiver(mLogsDeletedReceiver);
        if (mRecording != null) {
            unbindService(mRecording);
        }
        super.onDestroy();
    }

    private void loadDashboard() {
        DashboardLoader loader = new DashboardLoader(this);
        loader.setContext(getApplicationContext());
        loader.load();
    }

    @Override
    public void dashLoaded(HashMap<String, App> apps) {
        mApps = apps;
        // The gauge starts again from the apps just read, so an app that left is not kept on it.
        mSpeedoApp = null;
        mSpeedo.hideSpeedo();
        showApps();
        for (App app : apps.values()) {
            AppIconLoadFromFile iconLoader = new AppIconLoadFromFile(this);
            iconLoader.setApp(app);
            iconLoader.setContext(getApplicationContext());
            iconLoader.loadIcon();

            GBScoreLoader scoreLoader = new GBScoreLoader(getApplicationContext(), this);
            scoreLoader.setPackageName(app.getPackageName());
            scoreLoader.start();
        }
    }

    /** Lists the apps in the chosen order. */
    private void showApps() {
        List<App> list = new ArrayList<>(mApps != null ? mApps.values() : new ArrayList<App>());
        Collections.sort(list, mComparator);
        mDashAdapter.setListItems(list);
        mDashAdapter.notifyDataSetChanged();
    }

    @Override
    public void dashIconLoaded(String packageName, Drawable drawable) {
        mIcons.put(packageName, drawable);
        mDashAdapter.notifyDataSetChanged();
        if (mSpeedoApp != null && mSpeedoApp.getPackageName().equals(packageName)) {
            mSpeedo.setIcon(drawable);
        }
    }

    /** Comes from the score loader's thread; batScore is the rounded battery score. */
    @Override
    public void scoreLoaded(final String packageName, final float perfScore, final int batScore) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                App app = mApps != null ? mApps.get(packageName) : null;
                if (app == null) {
                    return;
                }
                app.setScore(new Score(perfScore, batScore));
                showApps();
                // The gauge starts with the first app of the list once that app has its score.
                App first = (App) mDashAdapter.getItem(0);
                if (mSpeedoApp == null && first != null && first.isScorePresent()) {
                    showOnSpeedo(first);
                }
            }
        });
    }

    private void showOnSpeedo(App app) {
        mSpeedoApp = app;
        mSpeedo.showSpeedo();
        mSpeedo.setApp(app);
        mSpeedo.setIcon(mIcons.get(app.getPackageName()));
    }

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mRemoveMode != null) {
                // The list has ticked or unticked the row already.
                int count = mDashList.getCheckedItemCount();
                mRemoveCAB.setRemEnabled(count > 0);
                mRemoveMode.setTitle(count > 0 ? getString(R.string.selected) + " " + count + " "
                        + getString(R.string.apps) : getString(R.string.sel_apps_to_remove));
                mRemoveMode.invalidate();
                return;
            }
            App app = (App) mDashAdapter.getItem(position);
            if (app != null && app.isScorePresent()) {
                showOnSpeedo(app);
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.dash_add_apps) {
            Intent intent = new Intent(this, InstalledAppsActivity.class);
            intent.putExtra("dashApps", new ArrayList<>(mApps != null ? mApps.keySet() : new ArrayList<String>()));
            startActivityForResult(intent, ADD_APPS_REQUEST);
            return true;
        } else if (id == R.id.dash_remove_apps) {
            mDashList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mRemoveCAB = new RemoveDashboardCAB(this, this);
            mRemoveMode = startActionMode(mRemoveCAB);
            mRemoveMode.setTitle(R.string.sel_apps_to_remove);
            return true;
        } else if (id == R.id.dash_sort_perf) {
            mComparator = new AppComparatorPerf();
            showApps();
            return true;
        } else if (id == R.id.dash_sort_bat) {
            mComparator = new AppComparatorBat();
            showApps();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ADD_APPS_REQUEST && resultCode == RESULT_OK && data != null) {
            DashboardWriter writer = new DashboardWriter(this);
            writer.setContext(getApplicationContext());
            writer.setApps(data.getStringArrayListExtra("selectedApps"));
            writer.write();
        } else if (requestCode == OVERLAY_REQUEST && resultCode == RESULT_OK) {
            playButtonPressed(mRecordPackage);
        }
    }

    @Override
    public void appsWritten() {
        loadDashboard();
    }

    @Override
    public void appsRemoved() {
        ArrayList<String> packages = new ArrayList<>();
        SparseBooleanArray checked = mDashList.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                packages.add(((App) mDashAdapter.getItem(checked.keyAt(i))).getPackageName());
            }
        }
        // The dashboard folders go; the apps' sessions stay.
        LogDeleter deleter = new LogDeleter();
        deleter.addListener(this);
        deleter.setBaseDir(new File(DASH_DIR));
        deleter.setSelectedLogs(packages);
        deleter.setIsMetricsLog(false);
        deleter.delete();
    }

    @Override
    public void dashItemsDeleted() {
        if (mRemoveMode != null) {
            mRemoveMode.finish();
        }
        loadDashboard();
    }

    @Override
    public void actionModeDestroyed(int mode) {
        mRemoveMode = null;
        mDashList.clearChoices();
        mDashList.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mDashAdapter.notifyDataSetChanged();
    }

    /** A session of the app was deleted: its data, and so its score, may have changed. */
    @Override
    public void logsDeleted(String packageName, boolean logsPresent) {
        loadDashboard();
    }

    /** An app on the dashboard was installed or removed; the loader drops it if it has no sessions. */
    @Override
    public void installStatusChanged(String packageName, String installed) {
        if (mApps != null && mApps.containsKey(packageName)) {
            loadDashboard();
        }
    }

    /**
     * Records the app, once the allowance, the overlay permission, usage access (for the UI
     * analysis' foreground check) and the helper daemon are there.
     */
    @Override
    public void playButtonPressed(String packageName) {
        mRecordPackage = packageName;
        if (GBUserManager.getInstance().getUser() == null) {
            // Signed in with a kept token: the allowance is fetched first, as the session screens do.
            new GetAllowanceTask(this, this, Constants.AllowanceUpdatedState.AFTER_RESUME).execute();
        } else if (!GBUserManager.getInstance().getUser().getUserAllowance().hasValidAllowance()) {
            Toast.makeText(this, R.string.no_valid_allowance, Toast.LENGTH_LONG).show();
        } else if (!Settings.canDrawOverlays(this)) {
            startActivityForResult(new Intent(this, DrawOverOtherAppsPermissionActivity.class), OVERLAY_REQUEST);
        } else if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_ui_analysis", false)
                && !GoogleAPIUtils.isUsageStatsEnabled(this)) {
            startActivity(new Intent(this, UsageStatsActivity.class).putExtra("isitpartoftutorial", false));
        } else {
            recordOrStartDaemon(packageName);
        }
    }

    @Override
    public void allowanceUpdated(Constants.AllowanceUpdatedState action, boolean success, boolean actionResult,
                                 boolean actionViaSettings) {
        if (success) {
            playButtonPressed(mRecordPackage);
        } else {
            Toast.makeText(this, R.string.no_valid_allowance, Toast.LENGTH_LONG).show();
        }
    }

    /** Records while the helper daemon runs; else it is started through root where the phone allows it. */
    private void recordOrStartDaemon(String packageName) {
        int daemonPid = ProcessUtils.helperDaemonRunning();
        if (daemonPid != 0) {
            record(packageName, daemonPid);
        } else {
            new DaemonExtractorLauncherTask(getApplicationContext(), this).execute();
        }
    }

    /** The root launch of the helper daemon ended: record if it runs, else say how to start it. */
    @Override
    public void result(boolean hasSucceed, boolean useOverlay, boolean dontShowAgain) {
        int daemonPid = ProcessUtils.helperDaemonRunning();
        if (daemonPid != 0) {
            record(mRecordPackage, daemonPid);
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.continue_on_computer_NotFirst)
                    .setMessage(getString(R.string.device_ready_NotFirst, getString(R.string.website_link)))
                    .setPositiveButton(R.string.ok, null).show();
        }
    }

    /** Binds the recording service, which launches the app and records it with its overlays. */
    private void record(final String packageName, final int daemonPid) {
        Intent service = new Intent(this, MetricsService.class);
        service.putExtra("PackageInfo", packageName);
        service.putExtra("UserID", 0);
        service.putExtra("DaemonPid", daemonPid);
        mRecording = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                MetricsServiceBase metrics = ((MetricsServiceBase.LocalBinder) binder).getService();
                metrics.addSummaryWriterListener(DashboardActivity.this);
                ServiceParams params = new ServiceParams();
                params.setPackageName(packageName);
                params.setDaemonPid(daemonPid);
                if (metrics.LaunchAndConnectToApp(params)) {
                    metrics.startRecording();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        bindService(service, mRecording, BIND_AUTO_CREATE);
    }

    /** Comes from the summary writer's thread once the stopped session is written: its summary opens. */
    @Override
    public void summaryWritten(final String id, final String path, Summary summary, float score, ServerResponse serverResp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRecording != null) {
                    unbindService(mRecording);
                    mRecording = null;
                }
                Intent intent = new Intent(DashboardActivity.this, SessionSummaryActivity.class);
                intent.putExtra("com.lorvedex.metricscollector.PackageName", id);
                intent.putExtra("logName", path);
                intent.putExtra("com.lorvedex.metricscollector.ProfiledApp", mApps.get(id));
                startActivity(intent);
            }
        });
    }

    @Override
    public void chartButtonPressed(String packageName) {
        openSessions(packageName);
    }

    private void openSessions(String packageName) {
        Intent intent = new Intent(this, DetailedLogsActivity.class);
        intent.putExtra("com.lorvedex.metricscollector.PackageName", packageName);
        App app = mApps != null ? mApps.get(packageName) : null;
        intent.putExtra("com.lorvedex.metricscollector.AppName", app != null ? app.getTitle() : packageName);
        startActivity(intent);
    }

    /** No control on the dashboard sends it. */
    @Override
    public void downloadPressed(String packageName) {
    }

    /**
     * Comparing stays hidden, as DetailedLogsActivity keeps its compare button hidden: no screen
     * shows a comparison.
     */
    @Override
    public void appsSelectedForCompare() {
    }

    @Override
    public void compareLogsSelected() {
    }
}
