/*
 * Samples device-wide, mobile and per-app network byte counters about once a second while a shared
 * running flag stays true, and emits one protobuf message per sample. run first resolves the
 * profiled package's uid, then takes a baseline reading, then loops over collectNetworkStats,
 * which turns pairs of consecutive readings into per-step deltas. Each message goes to the socket
 * thread if one was set, otherwise to a file of length-delimited records. After the loop one final
 * message also carries the app's cumulative bytes since the baseline, and the written-metrics
 * listener is notified.
 */
package com.lorvedex.metricscollector.threads;

import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorvedex.metricscollector.interfaces.IMetricsWrittenListener;
import com.lorvedex.metricscollector.jni.DaemonInterface;
import com.lorvedex.metricscollector.protobuf.NetworkStatsPBMessage;
import com.lorvedex.metricscollector.utils.WaitObject;

import debug.logging.DebugLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class NetworkUsageThread extends Thread {

    private WaitObject mWaitObject;
    /**
     * Each row holds the latest since-boot counter, the counter at the previous sample and their
     * difference; the "Speed" values are bytes per sampling step, not divided by elapsed time.
     */
    private long totalBytesSentSinceBoot, previousTotalBytesSentSinceBoot, uploadSpeed;
    private long totalBytesReceivedSinceBoot, previousTotalBytesReceivedSinceBoot, downloadSpeed;
    private long totalMobileBytesSentSinceBoot, previousTotalMobileBytesSentSinceBoot, uploadMobileSpeed;
    private long totalMobileBytesReceivedSinceBoot, previousTotalMobileBytesReceivedSinceBoot, downloadMobileSpeed;
    private long totalAppBytesSentSinceBoot, previousTotalAppBytesSentSinceBoot, appDataSentLastStep;
    private long totalAppBytesReceivedSinceBoot, previousTotalAppBytesReceivedSinceBoot, appDataReceivedLastStep;
    /**
     * Captured once by readStatsFirstTime and read only for the totals in the final message.
     */
    private long firstTotalAppBytesReceivedSinceBoot;
    private long firstTotalAppBytesSentSinceBoot;
    private long timestamp;
    private File mBaseDir;
    private String mPackageName;
    private int mUid;
    /**
     * Set in run from the SDK level: androidN is true for any level above M and androidM only for
     * M; either one routes app counters through DaemonInterface instead of TrafficStats.
     */
    private boolean androidN;
    private boolean androidM;

    private boolean isUsingMobileData, isUsingWifi;
    private PackageManager mManager;
    private TelephonyManager mTelManager;
    private IMetricsWrittenListener mMetricsWrittenListener;
    private SocketThread socketThread;

    public void setSocketThread(SocketThread socketThread) {
        this.socketThread = socketThread;
    }

    public void setmTelManager(TelephonyManager mTelManager) {
        this.mTelManager = mTelManager;
    }

    public void setMetricsWrittenListener(IMetricsWrittenListener mCpuWritten) {
        this.mMetricsWrittenListener = mCpuWritten;
    }

    public void setWaitObject(WaitObject mWaitObject) {
        this.mWaitObject = mWaitObject;
    }

    public void setPackageManager(PackageManager mManager) {
        this.mManager = mManager;
    }

    public void setProfiledPackageName(String packageName) {
        this.mPackageName = packageName;

    }

    /**
     * Stores the uid of mPackageName in mUid and returns false if the package is not found, which
     * makes run try again; mManager and mPackageName must be set before the thread starts.
     */
    private boolean getAppUid() {
        try {
            mUid = mManager.getApplicationInfo(mPackageName, 0).uid;
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setBaseDir(File baseDir) {
        this.mBaseDir = baseDir;
    }

    @Override
    public void run() {
        Thread.currentThread().setName(getClass().getSimpleName());

        androidN = Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
        androidM = Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
        mUid = 0;
        boolean runCond = true;
        boolean gotUid = false;

        // Keeps retrying the lookup until it succeeds or the running flag, read under
        // mWaitObject's monitor, goes false.
        while (!gotUid && runCond) {
            gotUid = getAppUid();
            synchronized (mWaitObject) {
                runCond = mWaitObject.getRunningCond();
            }
        }

        if (gotUid && runCond) {
            DataOutputStream networkUsageFile = null;
            // A file is opened only when no socket thread is set; if it cannot be created runCond
            // becomes false, so sampling and the final message are skipped, but the listener is
            // still notified.
            if (socketThread == null) {
                try {
                    File detailFile = new File(mBaseDir, "NetworkStatsMessage");
                    networkUsageFile = new DataOutputStream(new FileOutputStream(detailFile));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    runCond = false;
                }
            }
            NetworkStatsPBMessage.NetworkStatsMessage message;

            // Must come before the first collectNetworkStats so the first step's deltas are taken
            // against this reading; otherwise the first message would report the whole since-boot
            // count as one step.
            readStatsFirstTime();
            // TrafficStats returns -1 when the counter is unsupported; the check is redone after
            // each sample, so the loop ends if the counter ever reads -1.
            while (runCond && totalBytesSentSinceBoot != -1) {
                collectNetworkStats();

                NetworkStatsPBMessage.NetworkStatsMessage.Builder builder = NetworkStatsPBMessage.NetworkStatsMessage.newBuilder().setAppReceivedBytes(appDataReceivedLastStep)
                        .setAppSentBytes(appDataSentLastStep)
                        .setDownloadSpeed(downloadSpeed)
                        .setUploadSpeed(uploadSpeed)
                        .setTimeStamp(timestamp)
                        .setIsUsingMobileData(isUsingMobileData)
                        .setIsUsingWiFi(isUsingWifi);

                // Mobile speeds and network type are added only when the mobile counters moved
                // during this step.
                if (isUsingMobileData) {
                    builder.setMobileUploadSpeed(uploadMobileSpeed)
                            .setMobileDownloadSpeed(downloadMobileSpeed)
                            .setMobileNetworkType(mTelManager.getNetworkType());
                }

                message = builder.build();
                try {
                    writeNetworkUsage(message, networkUsageFile, socketThread);
                    // The flag is read under the monitor, the thread waits up to 1000 ms unless
                    // another thread notifies mWaitObject, and the flag is read again, so a stop
                    // request ends the loop without taking another sample.
                    synchronized (mWaitObject) {
                        runCond = mWaitObject.getRunningCond();
                        if (runCond) {
                            mWaitObject.wait(1000);
                            runCond = mWaitObject.getRunningCond();
                        }

                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    runCond = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    runCond = false;
                }
            }
            // One last sample is sent with cumulative totals; for example a baseline of 1,000 sent
            // bytes and a final reading of 4,500 give appTotalSentBytes of 3,500.
            if (totalBytesSentSinceBoot != -1 && (socketThread != null || networkUsageFile != null)) {
                collectNetworkStats();
                long appTotalSentBytes = totalAppBytesSentSinceBoot - firstTotalAppBytesSentSinceBoot;
                long appTotalReceivedBytes = totalAppBytesReceivedSinceBoot - firstTotalAppBytesReceivedSinceBoot;

                NetworkStatsPBMessage.NetworkStatsMessage.Builder builder = NetworkStatsPBMessage.NetworkStatsMessage.newBuilder().setAppReceivedBytes(appDataReceivedLastStep)
                        .setAppSentBytes(appDataSentLastStep)
                        .setDownloadSpeed(downloadSpeed).setUploadSpeed(uploadSpeed)
                        .setTimeStamp(timestamp).setIsUsingMobileData(isUsingMobileData)
                        .setIsUsingWiFi(isUsingWifi)
                        .setAppTotalReceivedBytes(appTotalReceivedBytes)
                        .setAppTotalSentBytes(appTotalSentBytes);

                if (isUsingMobileData) {
                    builder.setMobileUploadSpeed(uploadMobileSpeed).setMobileDownloadSpeed(downloadMobileSpeed)
                            .setMobileNetworkType(mTelManager.getNetworkType());
                }

                message = builder.build();
                try {
                    writeNetworkUsage(message, networkUsageFile, socketThread);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Only the file opened here is closed; the socket thread is left to its owner.
            if (socketThread == null && networkUsageFile != null) {
                try {
                    networkUsageFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached whether or not the uid was found, the file opened or any sample written.
        mMetricsWrittenListener.metricsWritten();
        Log.i("MetricsTowriteThread", "Netw Called");
    }

    /**
     * The socket takes precedence; otherwise writeDelimitedTo prefixes each message with its
     * length, so a reader can parse the file back as a sequence of records.
     */
    private void writeNetworkUsage(NetworkStatsPBMessage.NetworkStatsMessage message, DataOutputStream networkUsageFile, SocketThread socketThread) throws IOException {
        if (socketThread != null) {
            socketThread.sendMessage(10, message);
        } else {
            message.writeDelimitedTo(networkUsageFile);
        }
    }

    /**
     * Seeds the current counters so the first delta is relative to now. If the daemon returns
     * null, the app counters keep their prior values, which are 0 on a fresh instance, and that
     * becomes the baseline.
     */
    private void readStatsFirstTime() {
        totalBytesSentSinceBoot = TrafficStats.getTotalTxBytes();
        totalBytesReceivedSinceBoot = TrafficStats.getTotalRxBytes();
        totalMobileBytesSentSinceBoot = TrafficStats.getMobileTxBytes();
        totalMobileBytesReceivedSinceBoot = TrafficStats.getMobileRxBytes();

        if (!androidN && !androidM) {
            totalAppBytesSentSinceBoot = TrafficStats.getUidTxBytes(mUid);
            totalAppBytesReceivedSinceBoot = TrafficStats.getUidRxBytes(mUid);
            DebugLog.log(1, "else totalAppBytesSentSinceBoot, totalAppBytesReceivedSinceBoot: " + totalAppBytesSentSinceBoot + " / " + totalAppBytesReceivedSinceBoot);
        } else {
            long[] appBytes = DaemonInterface.readNetworkData(mUid);
            if (appBytes != null) {
                totalAppBytesSentSinceBoot = appBytes[2];
                totalAppBytesReceivedSinceBoot = appBytes[0];
                DebugLog.log(1, "if androidN || androidM totalAppBytesSentSinceBoot, totalAppBytesReceivedSinceBoot: " + totalAppBytesSentSinceBoot + " / " + totalAppBytesReceivedSinceBoot);
            }
        }
        firstTotalAppBytesSentSinceBoot = totalAppBytesSentSinceBoot;
        firstTotalAppBytesReceivedSinceBoot = totalAppBytesReceivedSinceBoot;
    }


    /**
     * Shifts every current counter into its previous slot before reading new ones, so each call
     * yields deltas against the call before it. The timestamp comes from System.nanoTime divided
     * by 1,000,000: monotonic milliseconds, not wall-clock time.
     */
    private void collectNetworkStats() {

        previousTotalBytesSentSinceBoot = totalBytesSentSinceBoot;
        previousTotalBytesReceivedSinceBoot = totalBytesReceivedSinceBoot;
        previousTotalMobileBytesSentSinceBoot = totalMobileBytesSentSinceBoot;
        previousTotalMobileBytesReceivedSinceBoot = totalMobileBytesReceivedSinceBoot;
        previousTotalAppBytesSentSinceBoot = totalAppBytesSentSinceBoot;
        previousTotalAppBytesReceivedSinceBoot = totalAppBytesReceivedSinceBoot;

        timestamp = System.nanoTime() / 1000000;
        totalBytesSentSinceBoot = TrafficStats.getTotalTxBytes();
        totalBytesReceivedSinceBoot = TrafficStats.getTotalRxBytes();
        totalMobileBytesSentSinceBoot = TrafficStats.getMobileTxBytes();
        totalMobileBytesReceivedSinceBoot = TrafficStats.getMobileRxBytes();
        String trafficStats = "TrafficStats totalBytesSentSinceBoot, totalBytesReceivedSinceBoot, totalMobileBytesSentSinceBoot, totalMobileBytesReceivedSinceBoot" + totalBytesSentSinceBoot + " / " + totalBytesReceivedSinceBoot + " / " + totalMobileBytesSentSinceBoot + " / " + totalMobileBytesReceivedSinceBoot;
        DebugLog.log(1, trafficStats);
        if (!androidN && !androidM) {
            totalAppBytesSentSinceBoot = TrafficStats.getUidTxBytes(mUid);
            totalAppBytesReceivedSinceBoot = TrafficStats.getUidRxBytes(mUid);
        } else {
            long[] appBytes = DaemonInterface.readNetworkData(mUid);
            if (appBytes != null) {
                totalAppBytesSentSinceBoot = appBytes[2];
                totalAppBytesReceivedSinceBoot = appBytes[0];
            }
        }

        //update the last collected values of total bytes received plus sent
        appDataSentLastStep = totalAppBytesSentSinceBoot - previousTotalAppBytesSentSinceBoot;
        // When the daemon returned null the app totals were not updated, so the app deltas for
        // this step come out as 0.
        appDataReceivedLastStep = totalAppBytesReceivedSinceBoot - previousTotalAppBytesReceivedSinceBoot;
        uploadMobileSpeed = totalMobileBytesSentSinceBoot - previousTotalMobileBytesSentSinceBoot;
        downloadMobileSpeed = totalMobileBytesReceivedSinceBoot - previousTotalMobileBytesReceivedSinceBoot;
        uploadSpeed = totalBytesSentSinceBoot - previousTotalBytesSentSinceBoot;
        downloadSpeed = totalBytesReceivedSinceBoot - previousTotalBytesReceivedSinceBoot;

        // Mobile counters moving sets isUsingMobileData; isUsingWifi is set only when mobile
        // deltas are both zero and total traffic moved. Example: total sent delta 500 and mobile
        // deltas 0 give isUsingMobileData false and isUsingWifi true.
        isUsingMobileData = uploadMobileSpeed > 0 || downloadMobileSpeed > 0;
        isUsingWifi = uploadMobileSpeed == 0 && downloadMobileSpeed == 0 && (uploadSpeed > 0 || downloadSpeed > 0);

    }

}
