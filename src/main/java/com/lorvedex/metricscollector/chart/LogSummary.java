/*
 * Loads a saved log's summary and discovery details side by side and writes them into the
 * log-summary views of the parent activity. loadLogSummary starts a summary reader and a discovery
 * reader on the same file and arms a two-count latch. Each reader calls back into discoveryLoaded
 * or summaryLoaded, which build display values and post the view updates with runOnUiThread. Each
 * posted update counts the shared latch down once, and summaryLoaded waits for both before passing
 * the data type and a BasicInfo to the ChartsDataLoadedListener. setFileName must be called before
 * loadLogSummary, since both readers and the icon path use the stored file name.
 */
package com.lorvedex.metricscollector.chart;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.dataclasses.BasicInfo;
import com.lorvedex.metricscollector.dataclasses.Discovery;
import com.lorvedex.metricscollector.dataclasses.LogInfo;
import com.lorvedex.metricscollector.dataclasses.Summary;
import com.lorvedex.metricscollector.interfaces.ChartsDataLoadedListener;
import com.lorvedex.metricscollector.interfaces.DiscoveryReaderListener;
import com.lorvedex.metricscollector.interfaces.SummaryReaderListener;
import com.lorvedex.metricscollector.threads.DiscoveryReaderThread;
import com.lorvedex.metricscollector.threads.SummaryReaderThread;
import com.lorvedex.metricscollector.utils.FileUtil;
import com.lorvedex.metricscollector.utils.GenUtils;
import com.lorvedex.metricscollector.utils.MathUtil;

import java.text.DecimalFormat;
import java.util.concurrent.CountDownLatch;

public class LogSummary  implements DiscoveryReaderListener, SummaryReaderListener {

    /**
     * Shared between loadLogSummary and both callbacks and replaced on each load, so each load
     * needs both callbacks to count it down once before summaryLoaded can go on.
     */
    private CountDownLatch latch;
    private Activity parentActivity;
    private String logFileName;

    private String gpuVendor;
    private String gpuRenderer;
    /**
     * Chooses which set of view IDs setLayoutIDs uses and is passed back to the listener; the
     * constructor fixes it at 15.
     */
    private int dataType;

    /**
     * View resource IDs filled in by setLayoutIDs; the callbacks look views up by these, except
     * for the GPU stats icon and the memory median view, which use fixed IDs.
     */
    private int loggbscore;
    private int perfrate;
    private int perfrateoverlay;
    private int batrate;
    private int batrateoverlay;
    private int fpsmedian;
    private int batterydrainrate;
    private int cpumedian;
    private int gpumedian;
    private int cpugpu;
    private int appiconimage;
    private int timeinfoimage;
    private int timetext;
    private int apptitle;
    private int appversion;
    private int gbscorelayout;
    private int batscoretext;

    private ChartsDataLoadedListener listener;


    /**
     * Uses the IDs ending in 1 when dataType is 15 or 25 and those ending in 2 for any other
     * value; it reads dataType, so it must run after dataType is set.
     */
    private void setLayoutIDs(){
        if ((dataType == 15) || (dataType == 25)) {


            loggbscore = R.id.loggbscore1;
            perfrate = R.id.perfrate1;
            perfrateoverlay = R.id.perfrateoverlay1;
            batrate = R.id.batrate1;
            batrateoverlay = R.id.batrateoverlay1;
            fpsmedian = R.id.fpsmedian1;
            batterydrainrate = R.id.batterydrainrate1;
            cpumedian = R.id.cpumedian1;
            gpumedian = R.id.gpumedian1;
            cpugpu = R.id.cpugpu1;
            appiconimage = R.id.appiconimage1;
            timeinfoimage = R.id.timeinfo1;
            timetext = R.id.timeplayedtext1;
            apptitle = R.id.apptitle1;
            appversion = R.id.appversion1;
            gbscorelayout = R.id.gbscore1;
            batscoretext = R.id.batscoretext1;
        }
        else {
            loggbscore = R.id.loggbscore2;
            perfrate = R.id.perfrate2;
            perfrateoverlay = R.id.perfrateoverlay2;
            batrate = R.id.batrate2;
            batrateoverlay = R.id.batrateoverlay2;
            fpsmedian = R.id.fpsmedian2;
            batterydrainrate = R.id.batterydrainrate2;
            cpumedian = R.id.cpumedian2;
            gpumedian = R.id.gpumedian2;
            cpugpu = R.id.cpugpu2;
            appiconimage = R.id.appiconimage2;
            timeinfoimage = R.id.timeinfo2;
            timetext = R.id.timeplayedtext2;
            apptitle = R.id.apptitle2;
            appversion = R.id.appversion2;
            gbscorelayout = R.id.gbscore2;
            batscoretext = R.id.batscoretext2;


        }

    }


    /**
     * Starts with no GPU vendor or renderer, so the GPU icon check in discoveryLoaded does nothing
     * until discovery data arrives.
     */
    public LogSummary(Activity parentActivity, ChartsDataLoadedListener parentListener) {
        this.parentActivity = parentActivity;
        this.listener = parentListener;
        dataType = 15; // hardcoded for logs
        gpuVendor = null;
        gpuRenderer = null;
        setLayoutIDs();
    }

    public void setFileName(String fileName) {
        logFileName = fileName;
    }

    /**
     * Needs logFileName set first. The two readers run at the same time, so discoveryLoaded and
     * summaryLoaded may arrive in either order.
     */
    public void loadLogSummary(){

        // Counted down once by each callback's UI update; summaryLoaded waits on it before
        // notifying the listener.
        latch = new CountDownLatch(2);


        SummaryReaderThread summaryReaderThread = new SummaryReaderThread(this);
        summaryReaderThread.setFileName(logFileName);
        summaryReaderThread.start();

        DiscoveryReaderThread discoveryReaderThread = new DiscoveryReaderThread(this);// gets the app name, version and GPU info
        discoveryReaderThread.setFileName(logFileName);
        discoveryReaderThread.start();




    }

    @Override
    public void discoveryLoaded(Discovery discovery) {

        // The app icon is read from appicon.png under the path held in logFileName.
        String trialAppIconName = logFileName + "/appicon.png";
            String sAppName;
            String sAppVersion;

                sAppName = discovery.getAppName();
                sAppVersion = discovery.getAppVersion();
                gpuVendor = discovery.getGpuVendor();
                gpuRenderer = discovery.getGpuRenderer();


            // Without a readable icon file the icon stays null and the icon view keeps its current
            // image.
            Drawable appIcon = FileUtil.getIconForApp(trialAppIconName);

            final Drawable appIconFinal = appIcon;

            // All view work happens in this Runnable on the UI thread; sAppName and sAppVersion
            // are used there as effectively final locals.
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    // The GPU stats icon is swapped for the not-supported image unless the vendor
                    // is Qualcomm with an Adreno renderer, contains Imagination, or contains
                    // nvidia or arm ignoring case. For example, vendor "Qualcomm" with renderer
                    // "Adreno 640" keeps the icon, while an unlisted vendor swaps it.
                    if (gpuVendor != null) {
                        if (!gpuVendor.contains("Qualcomm") || !gpuRenderer.contains("Adreno")) {
                            if (!gpuVendor.contains("Imagination")) {
                                if ((!gpuVendor.toLowerCase().contains("nvidia")) && (!gpuVendor.toLowerCase().contains("arm"))) {

                                    ImageButton button = (ImageButton) parentActivity.findViewById(R.id.gpustatsicon1);
                                    button.setImageResource(R.drawable.gpunotsupported);
                                }
                            }
                        }
                    }

                    // The icon, title and version views are each skipped when they are not found
                    // in the current layout.
                    ImageView icon = (ImageView) parentActivity.findViewById(appiconimage);
                    if ((appIconFinal != null) && (icon != null)) {
                        icon.setImageDrawable(appIconFinal);
                        icon.setAdjustViewBounds(true);
                    }
                    TextView titleText = (TextView) parentActivity.findViewById(apptitle);
                    TextView versionText = (TextView) parentActivity.findViewById(appversion);

                    if (titleText != null) {
                        titleText.setText(sAppName);
                    }
                    if (versionText != null) {
                        versionText.setText(parentActivity.getResources().getString(R.string.version)+ ": " + sAppVersion);
                    }


                    // Counted only after the views are updated, so the listener in summaryLoaded
                    // is not called before the app name and icon are shown.
                    latch.countDown();
                }
            });
        }



    /**
     * Turns the summary into display strings and ratings, posts them to the views, then blocks the
     * calling thread until both UI updates are done before calling the listener.
     */
    @Override
    public void summaryLoaded(LogInfo log, final Summary summary){


        final int timePlayed = (int) summary.getTimePlayed();

        // Whole minutes and leftover seconds; for example, 905 s gives 15 and 5, shown as "15m
        // 5s".
        int minutes = timePlayed / 60;
        int sec = timePlayed % 60;

        final String stTimePlayed = minutes + "m " + sec + "s";

        final int sFpsMedian = summary.getFpsMedian();
        final float perfRating = MathUtil.roundRating(summary.getPerfRating());

        final int sFirstBatReading = summary.getFirstBatReading();
        final int sLastBatReading = summary.getLastBatReading();

        final float sCpuUsageMedian = summary.getCpuUsageMedian();
        final float sGpuUsageMedian = summary.getGpuUsageMedian();
        final float sMemUsageMedian = summary.getMemUsageMedian();

        // CPU and GPU medians are rounded to whole numbers for display; the memory median is
        // formatted with no decimal places.
        final String stmedianGPUUsage = new DecimalFormat("#").format(Math.round(summary.getGpuUsageMedian()));
        final String stmedianCPUUsage = new DecimalFormat("#").format(Math.round(summary.getCpuUsageMedian()));
        final String stmedianMEMUsage = new DecimalFormat("#").format(summary.getMemUsageMedian());


        long versionCode = summary.getVersionCode();
        long minTTCharts = summary.getMinAbsTSCharts();

        // Built here from the summary's version code and minimum chart timestamp, and handed to
        // the listener once both loads finish.
        final BasicInfo bi = new BasicInfo(versionCode, minTTCharts);

        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {


                TextView batscoretext = (TextView) parentActivity.findViewById(LogSummary.this.batscoretext);
                ImageButton timeinfoimage = (ImageButton) parentActivity
                        .findViewById(LogSummary.this.timeinfoimage);
                Button timeText = (Button) parentActivity.findViewById(timetext);
                RatingBar perf = (RatingBar) parentActivity.findViewById(LogSummary.this.perfrate);
                RatingBar overlayPerf = (RatingBar) parentActivity.findViewById(LogSummary.this.perfrateoverlay);
                RatingBar bat = (RatingBar) parentActivity.findViewById(LogSummary.this.batrate);
                RelativeLayout logOrTrialLayout = (RelativeLayout) parentActivity.findViewById(gbscorelayout);
                RatingBar overlaybat = (RatingBar) parentActivity.findViewById(LogSummary.this.batrateoverlay);

                // For logs the score layout is hidden every time.
                logOrTrialLayout.setVisibility(View.GONE);
                TextView batrate = (TextView) parentActivity.findViewById(batterydrainrate);
                // This placeholder is replaced later by either the battery life estimate or the
                // not-available text.
                batrate.setText("test");



                // Sessions under 15 minutes get red time text and show the time-info icon; longer
                // ones get green text and hide the icon.
                if (minutes <= 14){
                    timeText.setTextColor(Color.RED); //colour session time red if less than 15 minutes
                    timeinfoimage.setVisibility(View.VISIBLE);
                }
                else{
                    timeText.setTextColor(Color.rgb(0,204,0)); // darker green
                    timeinfoimage.setVisibility(View.GONE);
                }

                timeText.setText(Html.fromHtml("<font color='#000000'>" + parentActivity.getResources().getString(R.string.sess_time) +
                        ": </font>" + stTimePlayed + "<./font>"));

                // Rebuilds the session length in seconds, which equals timePlayed.
                float totalSec = minutes * 60.0f + sec;

                // Battery readings are taken as percent points, and the drain per second is scaled
                // to drain per hour. For example, going from 80 to 70 over 1800 s gives 10/1800
                // per second, about 20 per hour.
                float batDrainSec = (sFirstBatReading - sLastBatReading) / totalSec;
                float batDrainHr = batDrainSec * 60.0f * 60.0f;

                float score = MathUtil.calculateBatScoreForLog(batDrainHr);


                // The battery score is scaled by 1/20 before rounding for the rating bars; for
                // example, a score of 80 becomes 4.0.
                float roundedScore = MathUtil.roundRating(score / 20.0f);

                // A 0.1 step lets the performance bar show fractional ratings.
                perf.setStepSize(0.1f);
                perf.setRating(perfRating);

                GenUtils.colourRatings(perf);
                overlayPerf.setRating(perfRating);
                bat.setRating(roundedScore);
                GenUtils.colourRatings(bat);
                overlaybat.setRating(roundedScore);



                // Short sessions override the ratings set above: under 15 minutes only the battery
                // rating is zeroed, and under 2 minutes performance is zeroed too. The bars are
                // recoloured after each change.
                if (minutes <= 14) {
                    bat.setRating(0.0f);
                    overlaybat.setRating(0.0f);
                    GenUtils.colourRatings(bat);
                }
                //if minutes < 2 then set scores  to zero
                if (minutes < 2){
                    bat.setRating(0.0f);
                    overlaybat.setRating(0.0f);
                    perf.setRating(0.0f);
                    overlayPerf.setRating(0.0f);
                    GenUtils.colourRatings(perf);
                    GenUtils.colourRatings(bat);
                }

                // The FPS median is shown only when it is positive and the session lasted at least
                // 2 minutes.
                if (sFpsMedian > 0 && minutes>=2) {
                    TextView fpsmedian = (TextView) parentActivity.findViewById(LogSummary.this.fpsmedian);

                    fpsmedian.setText(new DecimalFormat("#").format(sFpsMedian)+" FPS ");
                } else {
                    TextView fpsmedian = (TextView) parentActivity.findViewById(LogSummary.this.fpsmedian);
                    fpsmedian.setText(R.string.not_av);
                }


                // Needs at least 14 minutes and battery readings that differ and a non-zero first
                // reading. At 14 minutes the estimate is shown even though the battery rating was
                // zeroed above.
                if ((sFirstBatReading != sLastBatReading && sFirstBatReading != 0) && minutes>=14) {
                    TextView batterydrain = (TextView) parentActivity.findViewById(LogSummary.this.batterydrainrate);
                    // With a drain of 20 per hour this gives 100 / 20 = 5, shown as "5 hrs".
                    float estimateBatLife = 100 / batDrainHr; //hours to drain 100% of the battery
                    batterydrain.setText(new DecimalFormat("#.#").format(estimateBatLife)+" hrs");

                } else {
                    TextView batterydrain = (TextView) parentActivity.findViewById(LogSummary.this.batterydrainrate);
                    batterydrain.setText(R.string.not_av);
                }

                TextView cpuMedian = (TextView) parentActivity.findViewById(LogSummary.this.cpumedian);

                // A median of zero or less shows N/A.
                if (sCpuUsageMedian > 0) {
                    cpuMedian.setText(stmedianCPUUsage+"%");

                } else {
                    cpuMedian.setText("N/A");

                }

                TextView gpuMedian = (TextView) parentActivity.findViewById(LogSummary.this.gpumedian);
                if (sGpuUsageMedian > 0) {
                    gpuMedian.setText(stmedianGPUUsage+"%");

                } else {
                    gpuMedian.setText("N/A");

                }

                // This view ID is fixed rather than chosen by setLayoutIDs.
                TextView memMedian = (TextView) parentActivity.findViewById(R.id.memmedian1);
                if (sMemUsageMedian > 0) {
                    memMedian.setText(stmedianMEMUsage+"MB");

                } else {
                    memMedian.setText("N/A");

                }

                // When all three medians are exactly zero, the whole CPU/GPU block is hidden.
                if (sCpuUsageMedian == 0 && sGpuUsageMedian == 0 && sMemUsageMedian == 0){
                    RelativeLayout layout = (RelativeLayout) parentActivity.findViewById(cpugpu);
                    layout.setVisibility(View.GONE);
                }


                latch.countDown();

            }
        });

        // Waits for both this update and the discovery update; an interrupt only prints the trace,
        // and the listener is still called.
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        listener.dataLoaded(dataType,bi);




    }


}
