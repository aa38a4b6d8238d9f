/*
 * Loads recorded memory samples from a directory on a background thread and hands them to a
 * listener. run() checks whether either sample file is present, reads every length-delimited
 * protobuf record into four per-category lists plus absolute timestamps, turns the timestamps into
 * offsets, then reports the series and afterwards the average of the first series. When the
 * Android-format file exists and is not empty it is read in preference to the legacy one. The
 * directory and optional chart origin are read by run() without synchronization, so the setters
 * have to be called before the thread starts.
 */
package com.lorvedex.metricscollector.threads;

import com.lorvedex.metricscollector.interfaces.MemUsageLoadedListener;
import com.lorvedex.metricscollector.protobuf.AndroidMemUsagePBMessage;
import com.lorvedex.metricscollector.protobuf.MemUsagePBMessage;
import com.lorvedex.metricscollector.utils.GenUtils;
import com.google.protobuf.InvalidProtocolBufferException;

import debug.logging.DebugLog;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class MemUsageLoaderThread extends Thread {
    private MemUsageLoadedListener memUsageLoadedListener;
    /**
     * Four parallel series indexed 0 to 3 (total, native, Java or dalvik, graphics or other); each
     * record appends one value to every list, so all four stay as long as sMemTimeStamps.
     */
    private ArrayList<ArrayList<Integer>> mMemMetrics;
    /**
     * Stays null until a file is read, so the listener receives null when no sample file exists.
     */
    private ArrayList<Long> sMemTimeStamps;
    private ArrayList<Long> sMemRelativeTimeStamps;
    private String filePath;
    /**
     * A negative value means unset, and offsets are then measured from the first sample.
     */
    private long minAbsTSCharts;
    /**
     * Holds the integer mean of series 0, not a median; stays 0 when there are no samples.
     */
    private int sMemUsageMedian;

    public MemUsageLoaderThread(MemUsageLoadedListener memUsageLoaderListener) {
        // The four lists are created once and readMemData clears rather than replaces them, so the
        // listener always receives the same list instances.
        mMemMetrics = new ArrayList();
        for (int i = 0; i < 4; i++) {
            mMemMetrics.add(new ArrayList());
        }

        sMemTimeStamps = null;
        sMemRelativeTimeStamps = null;
        minAbsTSCharts = -1;
        sMemUsageMedian = 0;

        memUsageLoadedListener = memUsageLoaderListener;
    }

    @Override
    public void run() {
        Thread.currentThread().setName(getClass().getSimpleName());
        if (memFileExists(filePath)) {
            readMemData();
            relativeMemTimeStamps();
        }
        // Recomputed so the listener learns which format was loaded; it matches the file
        // readMemData chose as long as the directory does not change between the checks.
        boolean isAndroidMemoryDaemon = GenUtils.fileExistsAndNotEmpty(filePath, "AndroidMemUsageMessage");
        memUsageLoadedListener.memUsageLoaded(sMemTimeStamps, sMemRelativeTimeStamps, mMemMetrics, isAndroidMemoryDaemon);
        // Runs after memUsageLoaded, so the average is reported in a second callback.
        calculateMedianMemUsage();
        memUsageLoadedListener.memMedianLoaded(sMemUsageMedian);
    }

    private void relativeMemTimeStamps() {
        if (sMemTimeStamps != null && sMemTimeStamps.size() > 0) {
            Long min_ts;
            // Example: timestamps 1500 and 2500 with minAbsTSCharts 1000 give 500 and 1500; with
            // -1 they give 0 and 1000.
            if (minAbsTSCharts >= 0) {
                min_ts = minAbsTSCharts;
            } else {
                min_ts = sMemTimeStamps.get(0);
            }

            sMemRelativeTimeStamps = new ArrayList();
            for (long ts : sMemTimeStamps) {
                sMemRelativeTimeStamps.add(ts - min_ts);
            }
        }
    }

    private void calculateMedianMemUsage() {
        if (mMemMetrics.get(0) != null && mMemMetrics.get(0).size() > 0) {
            long sum = 0;
            for (int i = 0; i < mMemMetrics.get(0).size(); i++) {
                sum += mMemMetrics.get(0).get(i);
            }
            // Summing into a long avoids int overflow over many samples; integer division
            // truncates, so values 10 and 11 give 10.
            sMemUsageMedian = (int) (sum / mMemMetrics.get(0).size());
        }
    }

    public void setFileName(String fileName) {
        filePath = fileName;
    }

    public void setMinAbsTS(long min_abs_ts_charts) {
        minAbsTSCharts = min_abs_ts_charts;
    }

    public void readMemData() {
        String filename = GenUtils.fileExistsAndNotEmpty(filePath, "AndroidMemUsageMessage") ?
                filePath + "/" + "AndroidMemUsageMessage" :
                filePath + "/" + "MemUsageMessage";

        for (int i = 0; i < 4; i++) {
            mMemMetrics.get(i).clear();
        }
        sMemTimeStamps = new ArrayList<>();
        sMemRelativeTimeStamps = new ArrayList<>();

        try (FileInputStream in = new FileInputStream(filename);
             DataInputStream input = new DataInputStream(in)) {

            // For a file stream available() reaches 0 at end of file, which ends the loop after
            // the last record.
            while (input.available() != 0) {
                if (GenUtils.fileExistsAndNotEmpty(filePath, "AndroidMemUsageMessage")) {
                    AndroidMemUsagePBMessage.AndroidMemUsageMessage mem_message =
                            AndroidMemUsagePBMessage.AndroidMemUsageMessage.parseDelimitedFrom(input);
                    // Android-format values are rounded to the nearest whole number, while legacy
                    // values below are stored as read.
                    mMemMetrics.get(0).add(Math.round(mem_message.getTotal()));
                    mMemMetrics.get(1).add(Math.round(mem_message.getNative()));
                    mMemMetrics.get(2).add(Math.round(mem_message.getJava()));
                    mMemMetrics.get(3).add(Math.round(mem_message.getGraphics()));
                    sMemTimeStamps.add(mem_message.getTimeStamp());
                    continue;
                }

                MemUsagePBMessage.MemUsageMessage mem_message =
                        MemUsagePBMessage.MemUsageMessage.parseDelimitedFrom(input);
                mMemMetrics.get(0).add(mem_message.getTotalUsage());
                mMemMetrics.get(1).add(mem_message.getNativeUsage());
                mMemMetrics.get(2).add(mem_message.getDalvikUsage());
                mMemMetrics.get(3).add(mem_message.getOtherUsage());
                sMemTimeStamps.add(mem_message.getTimeStamp());
            }
            input.close();
        } catch (FileNotFoundException e) {
            DebugLog.log(1, "FileNotFoundException: " + e.getStackTrace().toString());
            e.printStackTrace();
        } catch (InvalidProtocolBufferException e) {
            DebugLog.log(1, "InvalidProtocolBufferException: " + e.getStackTrace().toString());
            e.printStackTrace();
        } catch (IOException e) {
            DebugLog.log(1, "IOException: " + e.getStackTrace().toString());
            e.printStackTrace();
        }
    }

    /**
     * True when either sample file exists and is not empty.
     */
    public static final boolean memFileExists(String filePath) {
        return GenUtils.fileExistsAndNotEmpty(filePath, "MemUsageMessage") ||
                GenUtils.fileExistsAndNotEmpty(filePath, "AndroidMemUsageMessage");
    }
}
