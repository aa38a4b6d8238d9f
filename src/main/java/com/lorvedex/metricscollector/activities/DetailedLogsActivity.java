/*
 * Lists the recorded metric sessions of one app, named by the package and title in the launching
 * intent, and opens a chart for the session the user taps. After the login check, userIsLoggedIn
 * starts AppLogsLoader, and its appLogsLoaded callback sorts the logs and fills LogFileAdapter.
 * The remove button switches the list into a contextual action mode where taps toggle checkmarks
 * recorded in mSelectedFiles. deleteLogs hands those names to LogDeleter, and logsDeleted
 * broadcasts the result, restores normal mode and reloads. With autosync allowed, it also starts a
 * zip-and-sync thread on Wi-Fi and may show a one-time help dialog.
 */
package com.lorvedex.metricscollector.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.TypefaceSpan;
import com.lorvedex.metricscollector.adapters.LogComparator;
import com.lorvedex.metricscollector.adapters.LogFileAdapter;
import com.lorvedex.metricscollector.asynctasks.AppLogsLoader;
import com.lorvedex.metricscollector.asynctasks.LogDeleter;
import com.lorvedex.metricscollector.cab.MyActionModeCallback;
import com.lorvedex.metricscollector.dataclasses.App;
import com.lorvedex.metricscollector.dataclasses.LogInfo;
import com.lorvedex.metricscollector.interfaces.IActionModeDestroyedListener;
import com.lorvedex.metricscollector.interfaces.IDeleteLogsListener;
import com.lorvedex.metricscollector.interfaces.ILogsDeletedListener;
import com.lorvedex.metricscollector.interfaces.ISingleAppLogsLoadedListener;
import com.lorvedex.metricscollector.threads.ZipAndSyncForegroundThread;
import com.lorvedex.metricscollector.utils.FileUtil;
import com.lorvedex.metricscollector.utils.GBUserManager;
import com.lorvedex.metricscollector.utils.GenUtils;
import com.lorvedex.metricscollector.utils.PlayAccountUtil;
import com.lorvedex.metricscollector.utils.Server;
import com.lorvedex.metricscollector.utils.ServerManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class DetailedLogsActivity extends BaseActivity implements IActionModeDestroyedListener,
                                                                                 IDeleteLogsListener,
                                                                                 ILogsDeletedListener,
                                                                                 ISingleAppLogsLoadedListener {
    /**
     * Title and package come from this instance's launching intent.
     */
    private String mTitle;
    private String mPackageName;
    /**
     * Sessions in display order after LogComparator sorting; the adapter is given this same list,
     * so click positions index straight into it.
     */
    private ArrayList<LogInfo> mLogs;

    private ListView mListView;
    private DetailedLogsActivity mActivity;
    private ImageButton mCompare;
    private LinearLayout mSplitBar;
    /**
     * Contextual mode for picking sessions to delete; it is started by the remove button and
     * finished and cleared in logsDeleted.
     */
    private ActionMode mActionModeRem;
    private MyActionModeCallback mActionModeCallback;
    /**
     * Names of the sessions checked in action mode, used by deleteLogs; cleared on entering the
     * mode and after a deletion.
     */
    private ArrayList<String> mSelectedFiles;
    /**
     * Directory holding this app's session folders; chart paths and read markers are built under
     * it.
     */
    private File mDir;
    private LogFileAdapter mLogAdapter;
    private Resources mResources;
    private ProgressDialog mProgressDialog;
    /**
     * When true, onResume refreshes the list once and then clears the flag.
     */
    private boolean updateAdapterOnResume;

    private static TextView mAppTitle;
    private static TextView mAppVersion;
    private static ImageView mAppIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mResources = getResources();
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setView(R.layout.fragment_section_logs);

        getSupportActionBar().setTitle(getString(R.string.act_bar_select_session));

        updateAdapterOnResume = false;

        mPackageName = getIntent().getStringExtra("com.lorvedex.metricscollector.PackageName");
        mTitle = getIntent().getStringExtra("com.lorvedex.metricscollector.AppName");
        mActionModeCallback =
            new MyActionModeCallback(this, this);
        mSelectedFiles = new ArrayList<String>();
        mDir = FileUtil.getLogDir(mPackageName);
        mListView = (ListView) findViewById(R.id.loglist);
        mSplitBar = (LinearLayout) findViewById(R.id.splitbar);
        mCompare = (ImageButton) findViewById(R.id.compare);
        mActivity = this;
        mAppIcon = (ImageView) findViewById(R.id.appicon);
        Drawable appIcon = GenUtils.getAppIcon(getPackageManager(), mPackageName);
        App appInfo = GenUtils.getAppInfo(getPackageManager(), mPackageName);
        // An unknown package ends the screen here, before any text is filled and before the login
        // check or log loading run.
        if (appInfo == null) {
            finish();
            return;
        }
        mAppIcon.setImageDrawable(appIcon);
        mAppIcon.setAdjustViewBounds(true);

        mAppTitle = (TextView) findViewById(R.id.apptitle);
        mAppTitle.setText(mTitle);

        mAppVersion = (TextView) findViewById(R.id.appversioninfo);

        String version = mResources.getString(R.string.version) + ": " + appInfo.getVersion();
        mAppVersion.setText(version);

        // The list starts in normal mode, where a tap opens the chart; the remove button swaps in
        // the selection listener.
        mListView.setOnItemClickListener(mListOnItemClickListenerNormal);

        ImageButton remLog = (ImageButton) findViewById(R.id.remlog);
        remLog.setOnClickListener(mRemLogOnClickListener);
        // Removal stays off until appLogsLoaded has built an adapter that can switch to checkbox
        // mode.
        remLog.setClickable(false);

        String title = mResources.getString(R.string.act_bar_select_session);
        SpannableString s = new SpannableString(title);
        s.setSpan(new TypefaceSpan(this, "ubuntu.ttf"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Logs load only from userIsLoggedIn, reached either directly or after the allowance
        // refresh.
        checkUserLoggedIn();
    }

    @Override
    void userIsLoggedIn() {
        loadLogs();
        // A server error passed by the launching screen is shown in a dialog built from its title
        // and message extras.
        if (getIntent().hasExtra("com.lorvedex.metricscollector.ServerErrorMessage")) {
            showServerErrorMessage(this);
        }
        // Autosync features run only when the user's allowance enables them; this expects
        // GBUserManager to hold a user by this point.
        if (GBUserManager.getInstance().getUser().getUserAllowance().isAutosync()) {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            //Get the Wi-Fi network info
            NetworkInfo activeNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Sync starts only while the Wi-Fi network reports itself connected; other network
            // types never start it.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                Thread mZipAndSyncLogs = new ZipAndSyncForegroundThread(mActivity);
                mZipAndSyncLogs.start();
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
            //if launched on stop profiling and the help was not dismissed yet, show the first time window
            if (getIntent().getBooleanExtra("launchedOnStopProfiling", false) && !prefs
                    .getBoolean("firstAutomaticSync", false)) {
                showFirstTimeHelp(this);
            }
        }
    }

    /**
     * Asks AppLogsLoader for this package's sessions in the community data folder on external
     * storage; the list is filled only when appLogsLoaded is called back.
     */
    private void loadLogs() {
        AppLogsLoader appLogsLoader = new AppLogsLoader(this);
        appLogsLoader.setPackageName(mPackageName);
        appLogsLoader.setBaseDir(Environment.getExternalStorageDirectory().getAbsolutePath() +
                                 "/lorvedex/community_data//");
        appLogsLoader.setPackageName(mPackageName);
        appLogsLoader.load();
    }

    @Override
    public void deleteLogs() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Deleting Logs...");
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }

        LogDeleter logDeleter = new LogDeleter();
        logDeleter.addListener(this);
        logDeleter.setIsMetricsLog(true);
        logDeleter.setSelectedLogs(mSelectedFiles);
        logDeleter.setPackageName(mPackageName);
        logDeleter.setBaseDir(FileUtil.getLogDir(mPackageName));
        logDeleter.delete();
    }

    @Override
    public void appLogsLoaded(String packageName, ArrayList<LogInfo> logs) {
        // Sorting happens before the list is stored and handed to the adapter, so row positions
        // and mLogs indexes match.
        Collections.sort(logs, new LogComparator());
        mLogs = logs;

        // Each load builds a fresh adapter in normal mode, with chevrons shown and no checkboxes.
        mLogAdapter = new LogFileAdapter(mResources, this);
        mLogAdapter.setLogs(logs);
        mLogAdapter.setInflater(LayoutInflater.from(this));
        mListView.setAdapter(mLogAdapter);
        mLogAdapter.showCheckBox(false);
        mLogAdapter.showChevron(true);
        // The refresh and the compare state are applied on the UI thread. For example, three
        // sessions enable compare and one disables it, but either way the button stays hidden.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLogAdapter.notifyDataSetChanged();
                if ((mLogs != null ? mLogs.size() : 0) >= 2) {
                    enableCompare();
                } else {
                    disableCompare();
                }
            }
        });

        // With no sessions left, for example after the last one was deleted, the screen closes.
        if (mLogs.size() == 0) {
            mActivity.finish();
        }
        ImageButton remLog = (ImageButton) findViewById(R.id.remlog);
        remLog.setClickable(true);
    }

    private AdapterView.OnItemClickListener mListOnItemClickListenerNormal =
        new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View v, int index, long id) {
                Intent startChart = new Intent(DetailedLogsActivity.this, ChartActivity.class);
                // The chart receives the full session path, made of the directory path, a slash
                // and the log name.
                String logpath = mDir.getAbsolutePath() + "/" + mLogs.get(index).getLogName();
                startChart.putExtra("logName", logpath);
                startChart.putExtra("com.lorvedex.metricscollector.AppName", mTitle);
                startChart.putExtra("com.lorvedex.metricscollector.PackageName", mPackageName);
                startActivity(startChart);
                // A session is marked read only once its chart has been started from this tap.
                createLogReadFile(logpath, mLogs.get(index));
            }

            // Read state is kept as an empty file named lhbr inside the session folder. Creating
            // it flags the entry read and redraws the row. If the file already exists nothing
            // changes, and if creation fails the entry stays unread and the error is dropped.
            private void createLogReadFile(String logpath, LogInfo logInfo) {
                String lhbrPath = logpath + "/lhbr";
                File file = new File(lhbrPath);
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                        logInfo.setLogRead(true);
                        mLogAdapter.notifyDataSetChanged();
                    } catch (IOException e) {
                    }
                }
            }
        };

    private AdapterView.OnItemClickListener mListOnItemClickListenerCAB =
        new AdapterView.OnItemClickListener() {
            // Toggles the tapped row's check and mirrors it in mSelectedFiles by log name. Delete
            // stays enabled while at least one name is selected, and invalidate makes the action
            // mode refresh its menu.
            public void onItemClick(AdapterView<?> adapterView, View v, int index, long id) {
                boolean isChecked = mLogAdapter.getChecked(index);
                mLogAdapter.setChecked(index, !isChecked);
                if (mLogAdapter.getChecked(index)) {
                    mSelectedFiles.add(mLogAdapter.getLogs().get(index).getLogName());
                } else {
                    mSelectedFiles.remove(mLogAdapter.getLogs().get(index).getLogName());
                }

                if (mSelectedFiles.size() > 0) {
                    mActionModeCallback.setRemEnabled(true);
                } else {
                    mActionModeCallback.setRemEnabled(false);
                }

                mLogAdapter.notifyDataSetChanged();
                mActionModeRem.invalidate();
            }
        };

    private View.OnClickListener mRemLogOnClickListener = new View.OnClickListener() {
        // Enters selection mode. It drops any earlier selection, swaps the tap listener, starts
        // the contextual action mode, hides the split bar and shows checkboxes; delete starts
        // disabled until a row is checked.
        public void onClick(View v) {
            mSelectedFiles.clear();
            mListView.setOnItemClickListener(mListOnItemClickListenerCAB);
            mActionModeRem = DetailedLogsActivity.this.startActionMode(mActionModeCallback);

            // Hide the split bar
            mSplitBar.setVisibility(View.GONE);
            mLogAdapter.showCheckBox(true);
            mLogAdapter.showChevron(false);

            mActionModeCallback.setRemEnabled(false);
            mLogAdapter.notifyDataSetChanged();
            mActionModeRem.invalidate();
        }
    };

    private void enableCompare() {
        // The compare button stays hidden
        mCompare.setVisibility(View.GONE);
        // Both compare helpers keep the button hidden; only its enabled state differs.
        GenUtils.enableImageButton(mCompare);
    }

    private void disableCompare() {
        mCompare.setVisibility(View.GONE);
        GenUtils.disableImageButton(mCompare);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the help item gets a dialog here; every item, help included, is still passed on to
        // the parent afterwards.
        if (id == R.id.help) {
            AlertDialog.Builder builder = new AlertDialog.Builder(DetailedLogsActivity.this,
                                                        R.style.Lorvedex_Material_Alert_Dialog);
            View dialogView = LayoutInflater.from(this).inflate(R.layout.help_dialog, null);
            builder.setView(dialogView);
            builder.setTitle(R.string.det_logs_help)
                    .setNeutralButton(R.string.ok, null);
            TextView mMessageTextView = (TextView) dialogView.findViewById(R.id.message);
            SpannableStringBuilder ssb =
                    new SpannableStringBuilder(mResources.getString(R.string.det_logs_msg));
            BitmapFactory.decodeResource(mResources, R.drawable.perfinfoicon_text);
            BitmapFactory.decodeResource(mResources, R.drawable.batinfoicon_text);
            mMessageTextView.setText(ssb);
            // Create the AlertDialog object and show it
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void dashItemsDeleted() {

    }

    @Override
    public void logsDeleted(String packageName, boolean logsPresent) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        mSelectedFiles.clear();
        mActionModeRem.finish();
        mActionModeRem = null;

        sendMessage(packageName, logsPresent);

        mListView.setOnItemClickListener(mListOnItemClickListenerNormal);

        mSplitBar.setVisibility(View.VISIBLE);
        mLogAdapter.showCheckBox(false);
        mLogAdapter.showChevron(true);

        loadLogs();
    }

    private void sendMessage(String packageName, boolean logsPresent) {
        // The LogsDeleted broadcast carries the package name and whether any logs remain, for any
        // receiver of that action.
        Intent intent = new Intent("LogsDeleted");
        intent.putExtra("packageName", packageName);
        intent.putExtra("logsPresent", logsPresent);
        sendBroadcast(intent);
    }

    @Override
    public void actionModeDestroyed(int itemsChecked) {
        mListView.clearChoices();
        mListView.setOnItemClickListener(mListOnItemClickListenerNormal);
        mSplitBar.setVisibility(View.VISIBLE);
        mLogAdapter.showCheckBox(false);
        mLogAdapter.showChevron(true);
        mLogAdapter.clearChecked();
        mLogAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (updateAdapterOnResume) {
            mLogAdapter.notifyDataSetChanged();
            updateAdapterOnResume = false;
        }
    }

    @Override
    public void onLoginSuccess() {
    }

    /**
     * Builds the one-time autosync help. The server address and the buttons depend on the
     * enterprise login preference: enterprise users get a single OK, and others get a button that
     * opens the server in a browser plus a cancel button.
     */
    private void showFirstTimeHelp(final Context context) {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this, R.style.Lorvedex_Material_Alert_Dialog);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);
        CheckBox dontShowAgain = (CheckBox) dialogView.findViewById(R.id.dontShowAgain);
        ServerManager serverManager = new ServerManager(context);
        serverManager.getSelectedServer();
        final String serverAddress;
        if (prefs.getBoolean("gb_enterprise_login", false)) {
            serverAddress = getString(R.string.lorvedex_server);
        } else {
            serverAddress = "web.dashboard.example";
        }
        // Ticking the box stores firstAutomaticSync at once, so the dialog is suppressed on later
        // visits however it is closed.
        dontShowAgain.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("firstAutomaticSync", isChecked);
                        editor.commit();
                    }
                });

        builder.setView(dialogView);
        builder.setTitle(R.string.zipsync_sync_first_title);
        if (!prefs.getBoolean("gb_enterprise_login", false)) {
            builder.setPositiveButton(R.string.zipsync_sync_first_btn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Open the server address in a browser
                    ServerManager serverManager = new ServerManager(context);
                    Server server = serverManager.getSelectedServer();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            server.protocol + serverAddress));
                    context.startActivity(browserIntent);
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                    dialog.dismiss();
                }
            });
        } else {
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }
        TextView mMessageTextView = (TextView) dialogView.findViewById(R.id.message);
        // The message fills its placeholders with the stored dataset and the server address.
        SpannableStringBuilder ssb =
                new SpannableStringBuilder(context.getResources().getString(R.string
                                                                                    .zipsync_sync_first,
                                                                            PlayAccountUtil.getDatasetInPreferences(context),
                                                                            serverAddress
        ));
        mMessageTextView.setText(ssb);
        // Create the AlertDialog object
        AlertDialog alertDialog = builder.create();
        // Let the negative button wrap its content
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams layoutParams =
                        (LinearLayout.LayoutParams) b.getLayoutParams();
                layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                // Weight is zeroed along with the wrap width; a nonzero layout weight would still
                // stretch the button across the row.
                layoutParams.weight = 0;
                b.invalidate();
            }
        });
        // The dialog shows only while the preference is unset and the activity is not finishing,
        // since showing a dialog from a finishing activity can fail with a window error.
        if (!prefs.getBoolean("firstAutomaticSync", false) && !isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Title and message come straight from the launching intent's extras, and OK only dismisses
     * the dialog.
     */
    private void showServerErrorMessage(final Context context) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context, R.style.Lorvedex_Material_Alert_Dialog);
        builder.setTitle(getIntent().getStringExtra("com.lorvedex.metricscollector.ServerErrorTitle"));
        builder.setMessage(getIntent().getStringExtra("com.lorvedex.metricscollector.ServerErrorMessage"));
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
