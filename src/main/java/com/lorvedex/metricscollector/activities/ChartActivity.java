/*
 * Shows the charts for one recorded log. Once login is confirmed, userIsLoggedIn checks which data
 * files exist for the log named in the launching intent. For each data set present it builds a
 * page and a loader thread, and links menu buttons, summary cards, page types and data types to
 * them through SparseArrays. The loaders wait in summaryReadingListeners until dataLoaded receives
 * the basic info (type 15); every later dataLoaded call is routed by type to its PageChart. A page
 * switch shows a page whose charts are loaded at once; otherwise the layout waits in
 * viewsWaitingData under a progress dialog until chartsLoaded swaps it in on the UI thread.
 */
package com.lorvedex.metricscollector.activities;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.TypefaceSpan;
import com.lorvedex.metricscollector.chart.BatteryDrainChart;
import com.lorvedex.metricscollector.chart.CPUDataChart;
import com.lorvedex.metricscollector.chart.FPSDataChart;
import com.lorvedex.metricscollector.chart.FPSSnapshotChart;
import com.lorvedex.metricscollector.chart.GPUDataChart;
import com.lorvedex.metricscollector.chart.ImgGpuDataChart;
import com.lorvedex.metricscollector.chart.LogSummary;
import com.lorvedex.metricscollector.chart.QcomGpuDataChart;
import com.lorvedex.metricscollector.chart.ResourcesDataChart;
import com.lorvedex.metricscollector.dataclasses.BasicInfo;
import com.lorvedex.metricscollector.dataclasses.CpuUsageData;
import com.lorvedex.metricscollector.dataclasses.FPSData;
import com.lorvedex.metricscollector.interfaces.ChartsDataLoadedListener;
import com.lorvedex.metricscollector.interfaces.GBLoginListener;
import com.lorvedex.metricscollector.interfaces.PageChart;
import com.lorvedex.metricscollector.protobuf.SnapShotsReader;
import com.lorvedex.metricscollector.threads.BatteryLoaderThread;
import com.lorvedex.metricscollector.threads.CPUFrequencyLoaderThread;
import com.lorvedex.metricscollector.threads.CPUStatesLoaderThread;
import com.lorvedex.metricscollector.threads.CPUUsageLoaderThread;
import com.lorvedex.metricscollector.threads.FPSLoaderThread;
import com.lorvedex.metricscollector.threads.GPUUsageLoaderThread;
import com.lorvedex.metricscollector.threads.ImgGPUUsageLoaderThread;
import com.lorvedex.metricscollector.threads.MemUsageLoaderThread;
import com.lorvedex.metricscollector.threads.fragments.BatteryDrainChartThread;
import com.lorvedex.metricscollector.threads.fragments.CPUChartsThread;
import com.lorvedex.metricscollector.threads.fragments.ChartThread;
import com.lorvedex.metricscollector.threads.fragments.FPSChartsThread;
import com.lorvedex.metricscollector.threads.fragments.GPUDataChartThread;
import com.lorvedex.metricscollector.threads.fragments.ImgGPUDataChartThread;
import com.lorvedex.metricscollector.utils.DrawerMenu;
import com.lorvedex.metricscollector.utils.GBUserManager;
import com.lorvedex.metricscollector.utils.GenUtils;

import java.util.ArrayList;

/**
 * The activity listens for clicks on the top menu buttons, for data and chart-ready callbacks from
 * the loaders and pages, and for login results; onLoginSuccess is empty here.
 */
public class ChartActivity extends BaseActivity implements View.OnClickListener,
        ChartsDataLoadedListener, GBLoginListener {

    /**
     * File name and app title come from this instance's launching intent.
     */
    private String logFileName;
    /**
     * Returned by getAppName; null when the launching intent has no such extra, since
     * getStringExtra returns null for a missing key.
     */
    private String appTitle;

    /**
     * The existence flags below are computed once in userIsLoggedIn from logFileName. They decide
     * which pages, buttons, cards and loaders are set up, and the getShow* getters expose them
     * unchanged.
     */
    private boolean cpuStatesFileExists;
    private boolean cpuCoresUsageFileExists;
    private boolean cpuUsageFileExists;
    private boolean cpuFrequencyFileExists;
    private boolean fpsStatsFileExists;
    private boolean battStatsFileExists;
    private boolean memUsageFileExists;
    private boolean gpuImgStatsFileExists;
    private boolean gpuStatsFileExists;
    private boolean snapShotFolderExists;
    /**
     * True for free users. It switches setup to the reduced set: the performance button opens the
     * snapshot page, and one resources page replaces the CPU and GPU pages.
     */
    private boolean removeFunctionalities;
    /**
     * Stays false until a BasicInfo with version code 392 or higher arrives in dataLoaded.
     */
    private boolean timestampsMS;

    /**
     * The highlighted menu button. swapMenu clears it and highlights the next one, so it must
     * always be a value taken from idToButtonList.
     */
    private ImageButton currentButton;

    private ImageButton summaryButton;
    private ImageButton performanceButton;
    private ImageButton cpuButton;
    private ImageButton snapshotsButton;
    private ImageButton batteryButton;
    private ImageButton gpuButton;
    private ImageButton resourcesButton;

    /**
     * Exactly one of these page layouts, currentLayout, is VISIBLE at a time; the summary starts
     * visible and the rest start GONE.
     */
    private View summaryLayout;
    private View fpsLayout;
    private View batteryLayout;
    private View ssLayout;
    private View cpuLayout;
    private View gpuLayout;
    private View resourcesLayout;

    /**
     * Shared between the UI thread and the animation poller in animateCharts, which rereads it on
     * every poll.
     */
    private View currentLayout;

    private FragmentManager fragmentManager;
    /**
     * Created and shown in userIsLoggedIn, dismissed when the basic info arrives, and shown again
     * whenever the user opens a page whose charts are not ready; chartsLoaded dismisses it.
     */
    private ProgressDialog pd;

    /**
     * Page type to the layout waiting for that page's charts. Writes in the click handlers and
     * reads in chartsLoaded all hold the activity's monitor, so a layout cannot be missed between
     * the two.
     */
    private SparseArray<View> viewsWaitingData;
    /**
     * Loader threads created but not started; dataLoaded starts them all when type 15 arrives and
     * then empties the list.
     */
    private ArrayList<ChartThread> summaryReadingListeners;

    private CPUDataChart cpuPage;
    private LogSummary logSummaryPage;
    private BatteryDrainChart batteryPage;
    private FPSDataChart fpsDataPage;

    /**
     * Null until another component calls setCpuData.
     */
    private CpuUsageData cpuData;
    /**
     * Created empty in userIsLoggedIn and handed out by getFpsData, so every caller shares the
     * same instance.
     */
    private FPSData fpsData;

    private DrawerMenu drawMenu;

    private FPSSnapshotChart ssPage;
    /**
     * Same object as this; the poller thread in animateCharts uses it to check isFinishing and to
     * post to the UI thread.
     */
    private ChartActivity mActivity;
    private SharedPreferences settings;

    /**
     * Read from the "helper" preferences, defaulting to true. disableHelper writes them false, so
     * a dismissed helper image stays hidden on later launches.
     */
    public boolean showhelperfps, showhelperss;
    public ImageView scrollfpshelper, scrollsshelper;

    /**
     * Data type to the page that receives dataLoaded for it. Several types can point to one page;
     * a later put replaces an earlier one, as with type 8 in the GPU and resources blocks.
     */
    private SparseArray<PageChart> typeToPageChartList;
    /**
     * Button id to page layout. The card listener also searches it by value, so a layout reached
     * from two buttons resolves to one of them only.
     */
    private SparseArray<View> idToLayoutList;
    /**
     * Summary card view id to the layout it opens; more than one card may open the same layout,
     * e.g. the CPU and memory cards both open cpuLayout.
     */
    private SparseArray<View> cardToLayoutList;
    /**
     * Holds only the summary button plus the buttons whose page was set up; swapMenu reads it.
     */
    private SparseArray<ImageButton> idToButtonList;
    /**
     * Button id -> page type. This value becomes currentPageType (which picks the help text) and the key
     * in viewsWaitingData. It is not always a data type: the performance page uses 9 while its
     * data arrives as 10, 11, 12 and 14.
     */
    private SparseIntArray idToTypeList;
    /**
     * Button id to the page whose areChartsLoaded decides between switching at once and waiting.
     */
    private SparseArray<PageChart> idToPageChartList;

    private ResourcesDataChart resourcesPage;

    private GPUDataChart gpuPage;

    /**
     * Preference file that holds the helper-image flags.
     */
    public static final String PREFS_NAME = "helper";

    /**
     * Handles taps on summary cards. Each tap goes from card to layout, back to the button that
     * owns that layout, then to that button's page type, and from there follows the same path as
     * onClick. Example: cpumedian1 gives cpuLayout, cpuLayout is found under R.id.cpustats, and
     * that button's type is 2.
     */
    private View.OnClickListener mCardsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int cardId = v.getId();
            View pageLayout = cardToLayoutList.get(cardId);
            // SparseArray.indexOfValue compares by identity and scans linearly; it returns -1 when
            // no entry holds this exact layout.
            int position = idToLayoutList.indexOfValue(pageLayout);

            // The card was never mapped (pageLayout is null) or its layout has no button, so there is no
            // page to open.
            if(position < 0){
                return;
            }

            // The button id is needed so swapMenu highlights the menu entry that matches the card.
            int buttonId = idToLayoutList.keyAt(position);
            int chartId = idToTypeList.get(buttonId);

           // A tap on a card for the page already shown changes nothing.
           if(currentLayout != pageLayout){

                swapMenu(buttonId);
                currentPageType = chartId;

                PageChart pageChart = idToPageChartList.get(buttonId);
                // Charts already built: swap the layouts here and start the animation, with no
                // dialog.
                if(pageChart.areChartsLoaded()){
                    currentLayout.setVisibility(View.GONE);
                    currentLayout = pageLayout;
                    currentLayout.setVisibility(View.VISIBLE);
                    animateCharts(pageChart);
                } else {
                    // Charts not ready yet: keep the dialog up and park the layout so chartsLoaded
                    // can show it later.
                    pd.show();
                    synchronized (ChartActivity.this){
                        viewsWaitingData.put(chartId, pageLayout);
                        // chartsLoaded is synchronized on this same activity. If the page finished
                        // between the first check and the put, its notice found no waiting entry;
                        // this second check inside the lock catches that, so the dialog does not
                        // stay up.
                        if (pageChart.areChartsLoaded()) {
                            chartsLoaded(chartId);
                        }
                    }
                }
            }

        }
    };
    /**
     * 0 means the summary; any other value is a page type from idToTypeList, and it picks the help
     * text in onOptionsItemSelected.
     */
    private int currentPageType;



    /**
     * Only the layout (inside the drawer layout the base class looks up in onPostCreate) is set up
     * here; dialogs and all lookup tables are set up in userIsLoggedIn. Until that runs, settings,
     * pd and the maps are still null.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        mActivity = this;
        // The content goes through the base class's setView rather than setContentView.
        setView(R.layout.chart_activity);

        // Setup continues in userIsLoggedIn, the base-class hook overridden below.
        checkUserLoggedIn();
    }

    /**
     * Builds the whole screen. It reads preferences, shows the dialog, creates every map before
     * any put, finds the views, checks the log files, and then runs one block per data set. Each
     * block makes a page, queues a loader and registers the button, card, page type and data
     * types. The LogSummary load comes last, so every loader is already queued before
     * summaryReadingListeners can be read.
     */
    @Override
    void userIsLoggedIn() {
        // A free user gets the reduced blocks below; any other user gets the full pages.
        if (GBUserManager.getInstance().getUser().getUserAllowance().isFreeUser()) {
            removeFunctionalities = true;
        } else {
            removeFunctionalities = false;
        }


        // Mode 0 is Context.MODE_PRIVATE.
        settings = getSharedPreferences(PREFS_NAME, 0);
        showhelperfps = settings.getBoolean("ShowHelperFPS", true);
        showhelperss = settings.getBoolean("ShowHelperSS", true);

        pd = new ProgressDialog(this);
        pd.setTitle("Loading Data");
        pd.setMessage("Please wait...");
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        // Shown at once; it is dismissed only when the basic info arrives in dataLoaded.
        pd.show();

        // The action-bar title is the chart_sess_log string with the "ubuntu.ttf" typeface span
        // applied across its full length.
        String orgTitle = getResources().getString(R.string.chart_sess_log);
        SpannableString SpanString = new SpannableString(orgTitle);
        TypefaceSpan okraFont = new TypefaceSpan(this, "ubuntu.ttf");
        SpanString.setSpan(okraFont, 0, SpanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        viewsWaitingData = new SparseArray<View>();
        summaryReadingListeners = new ArrayList<ChartThread>();
        typeToPageChartList = new SparseArray<PageChart>();
        idToLayoutList = new SparseArray<View>();
        cardToLayoutList = new SparseArray<View>();
        idToButtonList = new SparseArray<ImageButton>();
        idToTypeList = new SparseIntArray();
        idToPageChartList = new SparseArray<PageChart>();

        fpsData = new FPSData();

        fragmentManager = getFragmentManager();
        // FLAG_FULLSCREEN is passed as both the flags and the mask, so only that one window flag
        // changes.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        android.app.ActionBar ab = getActionBar();
        ab.setTitle(SpanString);
        this.drawMenu = new DrawerMenu(this);
        this.drawMenu.setNavDrawerSetup(ab);
        this.drawMenu.setNavMenu();

        // The casts tie these ids to view types in chart_activity; a different view type in the
        // layout would throw ClassCastException here.
        this.summaryLayout = (ScrollView) findViewById(R.id.scrollsummary);
        this.fpsLayout = (ScrollView) findViewById(R.id.fpsscroll);
        this.batteryLayout = (ScrollView) findViewById(R.id.batteryscroll);
        this.gpuLayout = (ScrollView) findViewById(R.id.gpuscroll);
        this.ssLayout = (RelativeLayout) findViewById(R.id.snapshotscrollView);
        this.cpuLayout = (ScrollView) findViewById(R.id.cpuscroll);
        this.resourcesLayout = (ScrollView) findViewById(R.id.resourcesscroll);

        this.summaryButton = (ImageButton) findViewById(R.id.summary);
        this.performanceButton = (ImageButton) findViewById(R.id.performances);
        this.gpuButton = (ImageButton) findViewById(R.id.gpustats);
        this.cpuButton = (ImageButton) findViewById(R.id.cpustats);
        this.snapshotsButton = (ImageButton) findViewById(R.id.snapshot);
        this.batteryButton = (ImageButton) findViewById(R.id.batdrain);
        this.resourcesButton = (ImageButton) findViewById(R.id.resourcesstats);

        // Start state is the summary: page type 0, summary layout visible and summary button
        // highlighted.
        this.currentPageType = 0;

        this.currentLayout = summaryLayout;
        this.currentButton = summaryButton;

        // Only the summary button is registered unconditionally; the others are added by the
        // blocks below only when their page exists.
        idToButtonList.put(R.id.summary, this.currentButton);

        GenUtils.highlightMenu(this.currentButton);

        // Hide every page but the summary so that only currentLayout is visible.
        this.fpsLayout.setVisibility(View.GONE);
        this.batteryLayout.setVisibility(View.GONE);
        this.gpuLayout.setVisibility(View.GONE);
        this.ssLayout.setVisibility(View.GONE);
        this.cpuLayout.setVisibility(View.GONE);
        this.resourcesLayout.setVisibility(View.GONE);


        // Every file check and every loader below uses this name.
        logFileName = getIntent().getStringExtra("logName");

        appTitle = getIntent().getStringExtra("com.lorvedex.metricscollector.AppName");

        // Each check goes through the matching loader's static helper, so the flags agree with
        // what the loaders read.
        fpsStatsFileExists = FPSLoaderThread.fpsFileExists(logFileName);

        cpuStatesFileExists = CPUStatesLoaderThread.cpuStatesFileExists(logFileName);
        cpuUsageFileExists = CPUUsageLoaderThread.cpuUsageFileExists(logFileName);
        cpuCoresUsageFileExists = CPUUsageLoaderThread.cpuCoresUsageFileExists(logFileName);
        cpuFrequencyFileExists = CPUFrequencyLoaderThread.cpuFrquencyFileExists(logFileName);
        battStatsFileExists = BatteryLoaderThread.batteryFileExists(logFileName);
        memUsageFileExists = MemUsageLoaderThread.memFileExists(logFileName);
        gpuStatsFileExists = GPUUsageLoaderThread.gpuUsageFileExists(logFileName);
        gpuImgStatsFileExists = ImgGPUUsageLoaderThread.gpuUsageFileExists(logFileName);
        snapShotFolderExists = SnapShotsReader.snapShotFolderExists(logFileName);

        // Milliseconds are turned on only later, from the BasicInfo version code in dataLoaded.
        timestampsMS = false;

        this.scrollfpshelper = (ImageView) findViewById(R.id.scrollhelperfps);
        this.scrollsshelper = (ImageView) findViewById(R.id.scrollhelpersnapshot);

        // A helper image appears only if the layout has it and the user has not dismissed it.
        if (showhelperfps == true) {
            if (scrollfpshelper != null) {
                scrollfpshelper.setVisibility(View.VISIBLE);
            }
        }

        if (showhelperss == true) {
            if (scrollsshelper != null) {
                scrollsshelper.setVisibility(View.VISIBLE);
            }
        }

        // The summary button is always active; every other button is wired only when its page is
        // built.
        this.summaryButton.setOnClickListener(this);

        // Full performance page for non-free users with FPS data: one loader feeds four data types
        // into fpsDataPage.
        if (!removeFunctionalities && fpsStatsFileExists) {

            this.fpsDataPage = new FPSDataChart(this, fragmentManager, this);
            this.performanceButton.setOnClickListener(this);

            FPSChartsThread fpsLoader = new FPSChartsThread(this, this);
            fpsLoader.setName("FPSChartThread");
            fpsLoader.setFilePath(logFileName);
            fpsLoader.setLoadOnlyFpsValuesChart(false);
            // Each setter gives the type the loader reports one chart under. These values must
            // match the typeToPageChartList keys just below, or dataLoaded will find no page for
            // them.
            fpsLoader.setFpsDataType(10);
            fpsLoader.setDeviationDataType(14);
            fpsLoader.setFpsMedianType(11);
            fpsLoader.setFpsMedianOnDeviationType(12);

            // Queued only; dataLoaded starts it once the minimum timestamp is known.
            summaryReadingListeners.add(fpsLoader);
            typeToPageChartList.put(10, fpsDataPage);
            typeToPageChartList.put(14, fpsDataPage);
            typeToPageChartList.put(11, fpsDataPage);
            typeToPageChartList.put(12, fpsDataPage);

            idToLayoutList.put(R.id.performances, fpsLayout);
            idToButtonList.put(R.id.performances, this.performanceButton);
            // Page type 9 picks the performance help text; the page's data arrives under 10, 11,
            // 12 and 14.
            idToTypeList.put(R.id.performances, 9);
            idToPageChartList.put(R.id.performances, fpsDataPage);

            // Tapping the FPS summary card opens the same layout as the performance button.
            cardToLayoutList.put(R.id.fpspanel1, fpsLayout);
            RelativeLayout fpsMain = (RelativeLayout) findViewById((R.id.fpspanel1));
            fpsMain.setOnClickListener(mCardsOnClickListener);


        } else {
            // Without this page the FPS card is made non-clickable. A free user with FPS data has
            // this undone in the snapshot block further down.
            this.performanceButton.setVisibility(View.GONE);
            RelativeLayout fpsMain = (RelativeLayout) findViewById((R.id.fpspanel1));
            fpsMain.setClickable(false);
        }

        // The CPU page exists if either CPU usage or memory data exists. Its loader turns on the
        // usage, thread-pie and memory charts from those two flags only.
        if (!removeFunctionalities && (cpuUsageFileExists || memUsageFileExists)) {

            this.cpuPage = new CPUDataChart(this, fragmentManager, this);
            this.cpuButton.setOnClickListener(this);

            CPUChartsThread cpuLoader = new CPUChartsThread(this, this);
            cpuLoader.setName("CPUChartThread");
            // States, cores and frequency charts are turned off for this loader, even though data
            // types are still given for them below.
            cpuLoader.setShowCpuStatesChart(false);
            cpuLoader.setShowCpuUsageChart(cpuUsageFileExists);
            cpuLoader.setShowCpuCoresUsageChart(false);
            cpuLoader.setShowCpuFrequencyChart(false);
            cpuLoader.setShowMemUsageChart(memUsageFileExists);
            cpuLoader.setShowThreadsPieChart(cpuUsageFileExists);
            cpuLoader.setFilePath(logFileName);
            cpuLoader.setStatesDataType(3);
            cpuLoader.setUsageDataType(4);
            cpuLoader.setCoresUsageDataType(5);
            cpuLoader.setCpuOnDataType(7);
            cpuLoader.setCpuFrequencyDataType(6);
            cpuLoader.setMemUsageType(36);
            cpuLoader.setThreadsPieDataType(37);
            summaryReadingListeners.add(cpuLoader);


            typeToPageChartList.put(3, cpuPage);
            typeToPageChartList.put(4, cpuPage);
            typeToPageChartList.put(5, cpuPage);
            typeToPageChartList.put(6, cpuPage);
            typeToPageChartList.put(7, cpuPage);
            typeToPageChartList.put(36, cpuPage);
            typeToPageChartList.put(37, cpuPage);

            idToLayoutList.put(R.id.cpustats, cpuLayout);
            idToButtonList.put(R.id.cpustats, this.cpuButton);
            // Page type 2 picks the CPU help text; the page's data arrives as 3 to 7, 36 and 37.
            idToTypeList.put(R.id.cpustats, 2);
            idToPageChartList.put(R.id.cpustats, cpuPage);

        } else {
            this.cpuButton.setVisibility(View.GONE);
        }

        // The CPU cards and the memory cards are wired separately, each only when its own file
        // exists, and both lead to cpuLayout.
        if (!removeFunctionalities && cpuUsageFileExists) {
            cardToLayoutList.put(R.id.cpustatsicon1, cpuLayout);
            cardToLayoutList.put(R.id.cpumedian1, cpuLayout);

            ImageButton cpuMain = (ImageButton) findViewById((R.id.cpustatsicon1));
            cpuMain.setOnClickListener(mCardsOnClickListener);

            TextView cpuMedianButton = (TextView) findViewById((R.id.cpumedian1));
            cpuMedianButton.setOnClickListener(mCardsOnClickListener);

        }

        // The memory cards also open the CPU page, where the memory chart lives.
        if (!removeFunctionalities && memUsageFileExists) {

            cardToLayoutList.put(R.id.memstatsicon1, cpuLayout);
            cardToLayoutList.put(R.id.memmedian1, cpuLayout);

            ImageButton memMain = (ImageButton) findViewById((R.id.memstatsicon1));
            memMain.setOnClickListener(mCardsOnClickListener);

            TextView memMedianButton = (TextView) findViewById((R.id.memmedian1));
            memMedianButton.setOnClickListener(mCardsOnClickListener);


        }

        // Battery page: a single loader and a single data type, 1, which also serves as the page
        // type.
        if (!removeFunctionalities && battStatsFileExists) {

            this.batteryPage = new BatteryDrainChart(this, fragmentManager, this);
            this.batteryButton.setOnClickListener(this);

            BatteryDrainChartThread batLoader = new BatteryDrainChartThread(this, this);
            batLoader.setName("BatChartThread");
            batLoader.setFilePath(logFileName);
            // Type 1 must match the typeToPageChartList key below.
            batLoader.setDataType(1);
            summaryReadingListeners.add(batLoader);

            typeToPageChartList.put(1, batteryPage);

            idToLayoutList.put(R.id.batdrain, batteryLayout);
            idToButtonList.put(R.id.batdrain, this.batteryButton);
            idToTypeList.put(R.id.batdrain, 1);
            idToPageChartList.put(R.id.batdrain, batteryPage);

            cardToLayoutList.put(R.id.batpanel1, batteryLayout);
            RelativeLayout batMain = (RelativeLayout) findViewById((R.id.batpanel1));
            batMain.setOnClickListener(mCardsOnClickListener);

        } else {
            this.batteryButton.setVisibility(View.GONE);
            RelativeLayout batMain = (RelativeLayout) findViewById((R.id.batpanel1));
            batMain.setClickable(false);
        }

        // Non-free users get a separate snapshot page only when both the snapshot folder and FPS
        // data exist. A second FPSChartsThread reads the same log in FPS-values-only mode and
        // reports under type 13.
        if (!removeFunctionalities && (snapShotFolderExists && fpsStatsFileExists)) {

            this.ssPage = new FPSSnapshotChart(this, fragmentManager, this, getResources());

            FPSChartsThread ssLoader = new FPSChartsThread(this, this);
            ssLoader.setName("SSChartThread");
            ssLoader.setFilePath(logFileName);
            // True limits this loader to the FPS values chart, which is all the snapshot page
            // needs.
            ssLoader.setLoadOnlyFpsValuesChart(true);

            ssLoader.setFpsDataType(13);
            summaryReadingListeners.add(ssLoader);
            typeToPageChartList.put(13, ssPage);

            this.snapshotsButton.setOnClickListener(this);

            idToLayoutList.put(R.id.snapshot, ssLayout);
            idToButtonList.put(R.id.snapshot, this.snapshotsButton);
            idToTypeList.put(R.id.snapshot, 13);
            idToPageChartList.put(R.id.snapshot, ssPage);

        } else {
            this.snapshotsButton.setVisibility(View.GONE);
        }

        // Free users with FPS data get the snapshot page behind the performance button and the FPS
        // card instead of the full performance page. This runs even without a snapshot folder; the
        // page is told whether snapshots exist.
        if (removeFunctionalities && fpsStatsFileExists) {

            this.ssPage = new FPSSnapshotChart(this, fragmentManager, this, getResources());
            // Tells the page whether the snapshot folder exists, because this block does not
            // require it.
            this.ssPage.setSnapshotsAvailable(snapShotFolderExists);

            FPSChartsThread ssLoader = new FPSChartsThread(this, this);
            ssLoader.setName("SSChartThread");
            ssLoader.setFilePath(logFileName);
            ssLoader.setLoadOnlyFpsValuesChart(true);

            ssLoader.setFpsDataType(13);
            summaryReadingListeners.add(ssLoader);
            typeToPageChartList.put(13, ssPage);

            // The FPS block above took the else branch for free users and hid this button and
            // card; this turns both back on.
            this.performanceButton.setVisibility(View.VISIBLE);
            RelativeLayout fpsMain = (RelativeLayout) findViewById((R.id.fpspanel1));
            fpsMain.setClickable(true);

            this.performanceButton.setOnClickListener(this);

            // Page type 13 here, so the help menu shows the snapshot text while the performance
            // button is selected.
            idToLayoutList.put(R.id.performances, this.ssLayout);
            idToButtonList.put(R.id.performances, this.performanceButton);
            idToTypeList.put(R.id.performances, 13);
            idToPageChartList.put(R.id.performances, ssPage);

            cardToLayoutList.put(R.id.fpspanel1, this.ssLayout);
            fpsMain.setOnClickListener(mCardsOnClickListener);

            this.snapshotsButton.setVisibility(View.GONE);

        }

        // Qualcomm GPU data. Both GPU variants use data type 8 and the same layout and button; when
        // both files exist, the Imagination block below is used instead.
        if (!removeFunctionalities && gpuStatsFileExists && !gpuImgStatsFileExists) {

            this.gpuPage = new QcomGpuDataChart(this, fragmentManager, this);
            this.gpuButton.setOnClickListener(this);

            GPUDataChartThread gpuLoader = new GPUDataChartThread(this, this);
            gpuLoader.setName("GPUChartThread");
            gpuLoader.setFilePath(logFileName);
            gpuLoader.setDataType(8);
            summaryReadingListeners.add(gpuLoader);

            typeToPageChartList.put(8, gpuPage);

            idToLayoutList.put(R.id.gpustats, gpuLayout);
            idToButtonList.put(R.id.gpustats, this.gpuButton);
            idToTypeList.put(R.id.gpustats, 8);
            idToPageChartList.put(R.id.gpustats, gpuPage);

            cardToLayoutList.put(R.id.gpustatsicon1, gpuLayout);
            cardToLayoutList.put(R.id.gpumedian1, gpuLayout);

            ImageButton gpuMain = (ImageButton) findViewById((R.id.gpustatsicon1));
            gpuMain.setOnClickListener(mCardsOnClickListener);

            TextView gpuMedianButton = (TextView) findViewById((R.id.gpumedian1));
            gpuMedianButton.setOnClickListener(mCardsOnClickListener);
        }

        // Imagination GPU data. When both GPU files exist, only this page and loader are set up.
        if (!removeFunctionalities && gpuImgStatsFileExists) {
            this.gpuPage = new ImgGpuDataChart(this, fragmentManager, this);
            this.gpuButton.setOnClickListener(this);

            ImgGPUDataChartThread imgGpuLoader = new ImgGPUDataChartThread(this, this);
            imgGpuLoader.setName("GPUChartThread");
            imgGpuLoader.setFilePath(logFileName);
            imgGpuLoader.setDataType(8);
            summaryReadingListeners.add(imgGpuLoader);

            typeToPageChartList.put(8, gpuPage);

            idToLayoutList.put(R.id.gpustats, gpuLayout);
            idToButtonList.put(R.id.gpustats, this.gpuButton);
            idToTypeList.put(R.id.gpustats, 8);
            idToPageChartList.put(R.id.gpustats, gpuPage);

            cardToLayoutList.put(R.id.gpustatsicon1, gpuLayout);
            cardToLayoutList.put(R.id.gpumedian1, gpuLayout);

            ImageButton gpuMain = (ImageButton) findViewById((R.id.gpustatsicon1));
            gpuMain.setOnClickListener(mCardsOnClickListener);

            TextView gpuMedianButton = (TextView) findViewById((R.id.gpumedian1));
            gpuMedianButton.setOnClickListener(mCardsOnClickListener);
        }

        // The GPU button stays only if one of the two GPU blocks above built a page.
        if (removeFunctionalities || (!gpuImgStatsFileExists && !gpuStatsFileExists)) {
            this.gpuButton.setVisibility(View.GONE);
        }

        // Free users get one resources page in place of the CPU and GPU pages. It is reached
        // through the resources button (page type 38) and the CPU, GPU and memory cards.
        if (removeFunctionalities && (cpuUsageFileExists || gpuImgStatsFileExists || gpuStatsFileExists)) {

            this.resourcesPage = new ResourcesDataChart(this, fragmentManager, this, getResources());
            this.resourcesButton.setOnClickListener(this);

            // This CPU loader turns on only the usage chart and reports it as type 4, which is
            // routed to resourcesPage.
            if (cpuUsageFileExists) {

                CPUChartsThread cpuResourcesLoader = new CPUChartsThread(this, this);
                cpuResourcesLoader.setName("CPUChartThreadResources");
                cpuResourcesLoader.setShowCpuStatesChart(false);
                cpuResourcesLoader.setShowCpuUsageChart(cpuUsageFileExists);
                cpuResourcesLoader.setShowCpuCoresUsageChart(false);
                cpuResourcesLoader.setShowCpuFrequencyChart(false);
                cpuResourcesLoader.setShowMemUsageChart(false);
                cpuResourcesLoader.setShowThreadsPieChart(false);
                cpuResourcesLoader.setFilePath(logFileName);
                cpuResourcesLoader.setUsageDataType(4);
                summaryReadingListeners.add(cpuResourcesLoader);

                typeToPageChartList.put(4, resourcesPage);

            }

            // Both GPU loaders report type 8 to the same page. Unlike the non-free path, both can
            // be queued when both GPU files exist.
            if (gpuImgStatsFileExists) {

                ImgGPUDataChartThread imgGpuResourcesLoader = new ImgGPUDataChartThread(this, this);
                imgGpuResourcesLoader.setName("GPUChartThread");
                imgGpuResourcesLoader.setFilePath(logFileName);
                imgGpuResourcesLoader.setDataType(8);
                summaryReadingListeners.add(imgGpuResourcesLoader);

                typeToPageChartList.put(8, resourcesPage);


            }

            if (gpuStatsFileExists) {

                GPUDataChartThread gpuResourcesLoader = new GPUDataChartThread(this, this);
                gpuResourcesLoader.setName("GPUChartThread");
                gpuResourcesLoader.setFilePath(logFileName);
                gpuResourcesLoader.setDataType(8);
                summaryReadingListeners.add(gpuResourcesLoader);

                typeToPageChartList.put(8, resourcesPage);


            }

            // Every CPU, GPU and memory card opens the resources layout here, whichever of those
            // files exist.
            cardToLayoutList.put(R.id.cpustatsicon1, this.resourcesLayout);
            cardToLayoutList.put(R.id.cpumedian1, this.resourcesLayout);

            ImageButton cpuMain = (ImageButton) findViewById((R.id.cpustatsicon1));
            cpuMain.setOnClickListener(mCardsOnClickListener);

            TextView cpuMedianButton = (TextView) findViewById((R.id.cpumedian1));
            cpuMedianButton.setOnClickListener(mCardsOnClickListener);

            cardToLayoutList.put(R.id.gpustatsicon1, this.resourcesLayout);
            cardToLayoutList.put(R.id.gpumedian1, this.resourcesLayout);

            ImageButton gpuMain = (ImageButton) findViewById((R.id.gpustatsicon1));
            gpuMain.setOnClickListener(mCardsOnClickListener);

            TextView gpuMedianButton = (TextView) findViewById((R.id.gpumedian1));
            gpuMedianButton.setOnClickListener(mCardsOnClickListener);

            cardToLayoutList.put(R.id.memstatsicon1, resourcesLayout);
            cardToLayoutList.put(R.id.memmedian1, resourcesLayout);

            ImageButton memMain = (ImageButton) findViewById((R.id.memstatsicon1));
            memMain.setOnClickListener(mCardsOnClickListener);

            TextView memMedianButton = (TextView) findViewById((R.id.memmedian1));
            memMedianButton.setOnClickListener(mCardsOnClickListener);


            idToLayoutList.put(R.id.resourcesstats, resourcesLayout);
            idToButtonList.put(R.id.resourcesstats, this.resourcesButton);
            // Page type 38 is used only to select the resources help text and to key
            // viewsWaitingData.
            idToTypeList.put(R.id.resourcesstats, 38);
            idToPageChartList.put(R.id.resourcesstats, resourcesPage);

        } else {

            this.resourcesButton.setVisibility(View.GONE);
        }



        // Built after all loaders are queued, so summaryReadingListeners is complete before the
        // summary starts loading.
        this.logSummaryPage = new LogSummary(this, this);
        this.logSummaryPage.setFileName(logFileName);
        this.logSummaryPage.loadLogSummary();

        // Brings the drawer menu in line with the finished setup.
        this.drawMenu.syncMenu();

    }

    /**
     * Each call turns the snapshot image a further -90 degrees and sets its height to the
     * container's measured height. From -270 it resets to 0, so repeated calls cycle 0, -90, -180,
     * -270, 0. The comparison is exact, but steps of 90 starting from 0 stay exact in float.
     */
    public void rotateImage(View view) {

        ImageView image = (ImageView) findViewById(R.id.snapshotimageview);
        LinearLayout layout = (LinearLayout) findViewById(R.id.snapshotlinlayout);

        int height = layout.getMeasuredHeight();
        float imagerot = image.getRotation();
        ViewGroup.LayoutParams ttt = image.getLayoutParams();

        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        ttt.height = height;
        image.setLayoutParams(ttt);

        // Only -270 resets; any other current angle, including one not on the 90-degree cycle,
        // gets another -90.
        if (imagerot == -270) {
            image.setRotation(0f);
        } else {
            image.setRotation(imagerot - 90f);
            image.setLayoutParams(ttt);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setAdjustViewBounds(true);
            image.invalidate();
        }
    }

    /**
     * Hides whichever helper image was tapped and stores its flag as false. It needs settings, so
     * it only works after userIsLoggedIn has run.
     */
    public void disableHelper(View view) {

        SharedPreferences.Editor editor = settings.edit();
        int id = view.getId();

        if (id == R.id.scrollhelperfps) {

            scrollfpshelper.setVisibility(View.GONE);
            editor.putBoolean("ShowHelperFPS", false);

        }

        if (id == R.id.scrollhelpersnapshot) {

            scrollsshelper.setVisibility(View.GONE);
            editor.putBoolean("ShowHelperSS", false);


        }

        // commit writes at once and in sync, so the flag is stored before the method returns.
        editor.commit();

    }

    /**
     * From any page, Back returns to the summary; only Back pressed on the summary leaves the
     * activity.
     */
    @Override
    public void onBackPressed() {

        if (currentLayout != summaryLayout) {

            int buttonId = R.id.summary;
            swapMenu(buttonId);
            currentPageType = 0;
            currentLayout.setVisibility(View.GONE);
            currentLayout = summaryLayout;
            currentLayout.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles the top menu buttons. The summary is switched to directly; every other button goes
     * through the maps to its layout, page type and page, then either switches at once or waits
     * for chartsLoaded.
     */
    @Override
    public void onClick(View v) {

        int buttonId = v.getId();

        // The summary has no page chart and needs no loading, so it skips the maps.
        if(buttonId == R.id.summary){
            if (currentLayout != summaryLayout) {
                swapMenu(buttonId);
                currentPageType = 0;
                currentLayout.setVisibility(View.GONE);
                currentLayout = summaryLayout;
                currentLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Only buttons given this listener in userIsLoggedIn reach here, and those are the
            // ones registered in the maps.
            View pageLayout = idToLayoutList.get(buttonId);
            int chartId = idToTypeList.get(buttonId);
            if(currentLayout != pageLayout){
                swapMenu(buttonId);
                currentPageType = chartId;

                PageChart page = idToPageChartList.get(buttonId);

                // Ready page: switch and animate now.
                if(page.areChartsLoaded()){
                    currentLayout.setVisibility(View.GONE);
                    currentLayout = pageLayout;
                    currentLayout.setVisibility(View.VISIBLE);
                    animateCharts(page);
                } else {
                    // Not ready: dialog up, then the same locked put-and-recheck as the card
                    // listener, so a load finishing at the same moment is not missed.
                    pd.show();
                    synchronized (this){
                        Log.i("CHARTS", "Waiting for chart " + chartId);
                        viewsWaitingData.put(chartId, pageLayout);
                        if (page.areChartsLoaded()) {
                            chartsLoaded(chartId);
                        }
                    }
                }
            }

        }

    }

    /**
     * viewId must be a key in idToButtonList; otherwise currentButton becomes null.
     */
    private void swapMenu(int viewId){
        GenUtils.clearMenu(currentButton);
        currentButton = idToButtonList.get(viewId);
        GenUtils.highlightMenu(currentButton);
    }

    /**
     * Callback for every loaded data set, keyed by type.
     */
    @Override
    public void dataLoaded(int type, Object data) {
        // The basic log info arrives first; the chart loaders start once its timestamps are known
        if(type == 15){

            BasicInfo info = (BasicInfo) data;
            // A version code of 392 or higher makes timestampsMS true; it never turns false again
            // here.
            if(info.getVersionCode() >= 392){
                timestampsMS = true;
            }

            // Posted to the UI thread so the dialog is dismissed correctly whichever thread
            // delivers the callback.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pd.dismiss();
                }
            });

            // Each loader gets the minimum absolute timestamp and the version code before start,
            // because a thread cannot be set up after it is running.
            for(ChartThread thread :  summaryReadingListeners){
                thread.setMinAbsTS(info.getMinAbsTS());
                thread.setTimestampMS(info.getVersionCode());
                thread.start();
            }

            // Emptied so a repeated type 15 does not call start again on the same threads, which
            // would throw IllegalThreadStateException.
            summaryReadingListeners.clear();

            return;
        }

        // Every other type must have been registered in typeToPageChartList during userIsLoggedIn;
        // the page stores the data and builds its chart.
        PageChart pageChart = typeToPageChartList.get(type);
        pageChart.loadChart(type, data);
    }

    /**
     * Getters the chart pages use to read this activity's state.
     */
    public boolean isTimestampsMS() {
        return timestampsMS;
    }

    public void setTimestampsMS(boolean timestampsMS) {
        this.timestampsMS = timestampsMS;
    }

    public String getAppName() {
        return appTitle;
    }

    /**
     * These return the file-existence flags from userIsLoggedIn, not the chart switches given to
     * the loaders.
     */
    public boolean getShowCpuStatesChart() {
        return cpuStatesFileExists;
    }

    public boolean getShowCpuFrequencyChart() {
        return cpuFrequencyFileExists;
    }

    public boolean getShowCpuUsageChart() {
        return cpuUsageFileExists;
    }

    public boolean getShowCpuCoresUsageChart() {
        return cpuCoresUsageFileExists;
    }

    public boolean getShowMemUsageChart() {
        return memUsageFileExists;
    }

    public boolean getShowImgGpuChart() {
        return gpuImgStatsFileExists;
    }

    public boolean getShowQcomGpuChart() {
        return gpuStatsFileExists;
    }

    public String getLogFileName() {
        return logFileName;
    }

    /**
     * The same instance on every call, created in userIsLoggedIn.
     */
    public FPSData getFpsData() {
        return fpsData;
    }

    /**
     * Null until setCpuData has been called.
     */
    public CpuUsageData getCpuData() {
        return cpuData;
    }

    public void setCpuData(CpuUsageData cpuUsageData) {
        this.cpuData = cpuUsageData;
    }

    /**
     * Shows a one-button dialog explaining the time-played value.
     */
    public void tpinfo(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.timeplayed)
                .setNeutralButton(R.string.ok, null)
                .setMessage(R.string.timeplayedmsg);
        AlertDialog alert = builder.show();
    }

    /**
     * Passed to the drawer so it can adjust after rotation and other configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.drawMenu.configurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * ssPage is set in either snapshot block. When it exists, its series are removed whenever the
     * activity pauses.
     */
    @Override
    public void onPause() {

        super.onPause();
        if (ssPage != null) {
            ssPage.removeSeries();
        }
    }

    /**
     * The help item shows text chosen by currentPageType. Every item, help included, is then
     * offered to the drawer and finally to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int inID = item.getItemId();

        if (inID == R.id.help) {

            // The help text follows currentPageType. Page types without a branch show no dialog, and the
            // item still goes on to the drawer and super below.
            if (currentPageType == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                View dialog_layout = inflater.inflate(R.layout.help_dialog,
                        null);
                builder.setView(dialog_layout);
                builder.setTitle(R.string.help_tit).setNeutralButton(R.string.ok,
                        null);
                TextView msg = (TextView) dialog_layout
                        .findViewById(R.id.message);
                msg.setText(new SpannableStringBuilder(getResources().getString(
                        R.string.summary_help)));
                AlertDialog alert = builder.create();
                alert.show();
            } else if (currentPageType == 9) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                View dialog_layout = inflater.inflate(R.layout.help_dialog,
                        null);
                builder.setView(dialog_layout);
                builder.setTitle("Performance Help").setNeutralButton("Okay", null);
                TextView msg = (TextView) dialog_layout
                        .findViewById(R.id.message);
                msg.setText(new SpannableStringBuilder("The two charts on this screen show the recorded framerate of the log, as well as the deviation (positive or negative) of the framerate from the median value."));
                AlertDialog alert = builder.create();
                alert.show();
            } else if (currentPageType == 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                View dialog_layout = inflater.inflate(R.layout.help_dialog,
                        null);
                builder.setView(dialog_layout);
                builder.setTitle("CPU Usage Help")
                        .setNeutralButton("Okay", null);
                TextView msg = (TextView) dialog_layout
                        .findViewById(R.id.message);
                msg.setText(new SpannableStringBuilder("These charts depict information about the CPU Status:" +
                        "\n\nPercentage of CPU used by the App\nApp threads running and their CPU usage" +
                        "\nPer Core CPU Usage\nPercentage of RAM memory used by the App"));
                AlertDialog alert = builder.create();
                alert.show();
            } else if (currentPageType == 8) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                View dialog_layout = inflater.inflate(R.layout.help_dialog,
                        null);
                builder.setView(dialog_layout);
                builder.setTitle("GPU Usage Help").setNeutralButton("Okay", null);
                TextView msg = (TextView) dialog_layout
                        .findViewById(R.id.message);
                msg.setText(new SpannableStringBuilder("This chart shows the recorded GPU usage from the log.\n\nCurrently only Qualcomm and Imagination Technologies GPUs are supported, with integration for others coming soon."));
                AlertDialog alert = builder.create();
                alert.show();
            } else if (currentPageType == 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                View dialog_layout = inflater.inflate(R.layout.help_dialog,
                        null);
                builder.setView(dialog_layout);
                builder.setTitle("Battery Help").setNeutralButton("Okay", null);
                TextView msg = (TextView) dialog_layout
                        .findViewById(R.id.message);
                msg.setText(new SpannableStringBuilder("This chart shows the rate of battery drain over the course of the play session.\n\nFor accurate information, please ensure you play for at least 15 minutes."));
                AlertDialog alert = builder.create();
                alert.show();
            } else if (currentPageType == 13) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                View dialog_layout = inflater.inflate(
                        R.layout.help_dialog, null);
                builder.setView(dialog_layout);
                builder.setTitle(getResources().getString(R.string.ss_help_tit)).setNeutralButton(R.string.ok, null);
                TextView msg = (TextView) dialog_layout
                        .findViewById(R.id.message);
                msg.setText(new SpannableStringBuilder(getResources().getString(
                        R.string.ss_help)));

                AlertDialog alert = builder.create();
                alert.show();

            } else if (currentPageType == 38) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                View dialog_layout = inflater.inflate(
                        R.layout.help_dialog, null);
                builder.setView(dialog_layout);
                builder.setTitle(R.string.res_help_tit).setNeutralButton(R.string.ok, null);
                TextView msg = (TextView) dialog_layout
                        .findViewById(R.id.message);
                msg.setText(new SpannableStringBuilder(getResources().getString(R.string.res_help_msg)));

                AlertDialog alert = builder.create();
                alert.show();

            }

        }

        // drawMenu is created in userIsLoggedIn, so it can still be null before login finishes.
        if (drawMenu != null) {
            if (this.drawMenu.isOptionsItemSelected(item)) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoginSuccess() {
    }

    /**
     * Called when a page's charts are ready. If that page type has a layout waiting, it dismisses
     * the dialog and shows the layout on the UI thread; otherwise it does nothing. Being
     * synchronized, it cannot run between a click handler's check and its put.
     */
    @Override
    public synchronized void chartsLoaded(final int type) {

        Log.i("CHARTS", "Trying type " + type);
        // No waiting layout means the user has not asked for this page yet; the click handlers
        // will find it loaded later.
        if(viewsWaitingData.indexOfKey(type) >= 0){

            Log.i("CHARTS", viewsWaitingData.get(type).getClass().getCanonicalName());

            final View selectedView = viewsWaitingData.get(type);

            // Only the view change is posted; the map entry is removed at once, still under the
            // lock.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pd.dismiss();
                    currentLayout.setVisibility(View.GONE);
                    currentLayout = selectedView;
                    currentLayout.setVisibility(View.VISIBLE);

                }
            });
            // Removed so a second notice for the same type cannot switch the layout again.
            viewsWaitingData.remove(type);
        }
    }

    /**
     * Polls every 100 ms until the current layout is actually on screen (or the activity is
     * finishing), then runs the page animation on the UI thread. currentLayout is reread on each
     * poll, so a layout shown after a later page switch also ends the wait.
     */
    private void animateCharts(final PageChart page){

        // Polling runs on its own thread so the 100 ms sleeps do not block the UI.
        Thread t = new Thread() {
            @Override
            public void run() {
                // Sleep comes first, so the animation always starts at least 100 ms after the
                // call, even if the layout is already shown.
                do {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt drops the animation for this page.
                        e.printStackTrace();
                        return;
                    }
                } while (!currentLayout.isShown() && !mActivity.isFinishing());
                // The loop also ends when the activity is finishing; in that case nothing is
                // posted.
                if (mActivity.isFinishing()) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        page.animateCharts();
                    }
                });
            }
        };
        t.start();

    }
}
