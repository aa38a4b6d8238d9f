/*
 * Samples a target app's memory about once a second and records each sample as a length-delimited
 * protobuf message, either to files under a base directory or through a socket thread. run() first
 * polls every second until the target pid is found and the daemon and own pids are nonzero, or the
 * shared wait object's running flag turns false. Each later round collects the per-process PSS
 * breakdown and, on API levels above M, a parsed dumpsys meminfo record, then writes or sends
 * each. The loop ends when the running flag clears or on an I/O error or interrupt; then the files
 * are closed and the written listener is notified.
 */
package com.lorvedex.metricscollector.threads;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.lorvedex.metricscollector.interfaces.IMetricsWrittenListener;
import com.lorvedex.metricscollector.jni.DaemonInterface;
import com.lorvedex.metricscollector.protobuf.AndroidMemUsagePBMessage;
import com.lorvedex.metricscollector.protobuf.MemUsagePBMessage;
import com.lorvedex.metricscollector.utils.ParseDumpSysMem;
import com.lorvedex.metricscollector.utils.ProcessUtils;
import com.lorvedex.metricscollector.utils.WaitObject;
import com.google.protobuf.MessageLite;

import debug.logging.DebugLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class MemUsageThread extends Thread {

    private int mPid;
    private ActivityManager mManager;
    private String mPackageName;
    private String mMetrPackageName;
    /**
     * These names are the same ones the loader thread looks for in the directory.
     */
    private final static String MEM_USAGE_MSG_FILENAME = "MemUsageMessage";
    private final static String ANDROID_MEM_USAGE_2_MSG_FILENAME = "AndroidMemUsageMessage";
    private File mBaseDir;
    private int metricsPid;
    private WaitObject mWaitObject;
    private SocketThread socketThread;
    private IMetricsWrittenListener metricsWrittenListener;
    /**
     * findPids treats zero as not found, so without a nonzero daemon pid the first loop only ends
     * when the running flag clears.
     */
    private int mDaemonPid;

    public void setSocketThread(SocketThread socketThread) {
        this.socketThread = socketThread;
    }

    public void setMetricsWrittenListener(final IMetricsWrittenListener metricsWrittenListener) {
        this.metricsWrittenListener = metricsWrittenListener;
    }

    /**
     * Re-resolves the target pid on every call and returns false if any of the three pids is 0.
     */
    private boolean findPids() {
        mPid = ProcessUtils.findPid(mManager, mPackageName);

        if ((mPid == 0)
                || (mDaemonPid == 0)
                || (metricsPid == 0)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setName(getClass().getSimpleName());
        boolean pidFound = false;
        boolean keepRunning = true;
        DataOutputStream dumpsysMeminfoStream = null;
        DataOutputStream meminfoStream = null;

        mPid = 0;
        // Set before the first findPids call, which rejects a zero value here.
        metricsPid = android.os.Process.myPid();
        while (!pidFound && keepRunning) {
            pidFound = findPids();
            if (!pidFound) {
                try {
                    synchronized (mWaitObject) {
                        // A notify on the wait object can end the wait early; the running flag is
                        // then read so a stop request ends the polling.
                        mWaitObject.wait(1000);
                        keepRunning = mWaitObject.getRunningCond();
                    }
                } catch (InterruptedException e) {
                    // ignored, keep waiting for the process
                }
            }
        }

        if (pidFound && keepRunning) {
            DebugLog.log(1, "run() pidFound and keepRunning existed");
            // Files are opened only without a socket thread; otherwise both streams stay null and
            // writeMemoryUsage sends through the socket instead.
            if (null == socketThread) {
                try {
                    // Uses the same API-level condition as the write below, so in file mode the
                    // dumpsys stream is open whenever it is written to.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        File dumpsysMemInfoFile = new File(mBaseDir, ANDROID_MEM_USAGE_2_MSG_FILENAME);
                        dumpsysMeminfoStream = new DataOutputStream(new FileOutputStream(dumpsysMemInfoFile));
                    }

                    File meminfoFile = new File(mBaseDir, MEM_USAGE_MSG_FILENAME);
                    meminfoStream = new DataOutputStream(new FileOutputStream(meminfoFile));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // If a file cannot be created the sampling loop is skipped, but the listener
                    // is still notified at the end.
                    keepRunning = false;
                }
            }

            // Starting at 0 forces a pid lookup in the first round; afterwards a total of 0 or
            // less triggers another lookup.
            int meminfoTotalUsage = 0;

            while (keepRunning) {
                AndroidMemUsagePBMessage.AndroidMemUsageMessage androidMemUsageMsg;
                MemUsagePBMessage.MemUsageMessage memUsageMsg;

                if (meminfoTotalUsage <= 0) {
                    findPids();
                }

                // update values
                long timeStamp = System.nanoTime() / 1000000;
                Debug.MemoryInfo[] memInfoArray = mManager.getProcessMemoryInfo(new int[]{mPid});
                // PSS values are in kilobytes; dividing by 1024 truncates to whole megabytes, so
                // 5000 kB becomes 4 and the total is the sum of the truncated parts.
                int appNative = memInfoArray[0].nativePss / 1024;
                int appDalvik = memInfoArray[0].dalvikPss / 1024;
                int appOther = memInfoArray[0].otherPss / 1024;
                int appTotal = appNative + appDalvik + appOther;
                meminfoTotalUsage = appTotal;

                DebugLog.log(1, "getProcessMemoryInfo appNative, appDalvik, appOther, appTotal: "
                        + appNative
                        + " / "
                        + appDalvik
                        + " / "
                        + appOther
                        + " / "
                        + appTotal);
                memUsageMsg = MemUsagePBMessage.MemUsageMessage.newBuilder()
                        .setTotalUsage(appTotal)
                        .setNativeUsage(appNative)
                        .setDalvikUsage(appDalvik)
                        .setOtherUsage(appOther)
                        .setTimeStamp(timeStamp)
                        .build();

                try {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        androidMemUsageMsg = getDumpsysMemInfo();
                        // Report type 20 marks the dumpsys record and 5 the legacy one; a null
                        // record from getDumpsysMemInfo is skipped.
                        writeMemoryUsage(androidMemUsageMsg, dumpsysMeminfoStream, socketThread, 20);
                    }

                    if (meminfoTotalUsage <= 0) {
                        findPids();
                    }
                    // A fresh reading with its own timestamp; its total decides whether the next
                    // round looks the pid up again.
                    memUsageMsg = getLegacyMemInfo();
                    meminfoTotalUsage = memUsageMsg.getTotalUsage();
                    writeMemoryUsage(memUsageMsg, meminfoStream, socketThread, 5);

                    synchronized (mWaitObject) {
                        // Checked before waiting so a stop during sampling ends the loop without
                        // the one-second delay, and again after, since the notify may arrive
                        // during the wait.
                        keepRunning = mWaitObject.getRunningCond();
                        if (keepRunning) {
                            mWaitObject.wait(1000L);
                            keepRunning = mWaitObject.getRunningCond();
                        }
                    }
                } catch (InterruptedException e) {
                    DebugLog.log(1, "InterruptedException: " + e.getStackTrace().toString());
                    e.printStackTrace();
                    keepRunning = false;
                } catch (IOException e) {
                    DebugLog.log(1, "IOException: " + e.getStackTrace().toString());
                    e.printStackTrace();
                    keepRunning = false;
                }
            }

            // Streams are closed only in file mode; the socket thread is not closed here.
            if ((null == socketThread) && (null != meminfoStream)) {
                try {
                    meminfoStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if ((null == socketThread) && (null != dumpsysMeminfoStream)) {
                try {
                    dumpsysMeminfoStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached on every exit from run, including when the pid was never found.
        metricsWrittenListener.metricsWritten();
        Log.i("MetricsTowriteThread", "Memory Called");
        DebugLog.log(1, "MetricsTowriteThread");
    }

    private MemUsagePBMessage.MemUsageMessage getLegacyMemInfo() {
        Debug.MemoryInfo[] memInfoArray = mManager.getProcessMemoryInfo(new int[]{mPid});
        int appNative = memInfoArray[0].nativePss / 1024;
        int appDalvik = memInfoArray[0].dalvikPss / 1024;
        int appOther = memInfoArray[0].otherPss / 1024;
        int appTotal = appNative + appDalvik + appOther;

        DebugLog.log(1, "getProcessMemoryInfo appNative, appDalvik, appOther, appTotal: "
                + appNative
                + " / "
                + appDalvik
                + " / "
                + appOther
                + " / "
                + appTotal);
        long timeStamp = System.nanoTime() / 1000000;
        return MemUsagePBMessage.MemUsageMessage.newBuilder()
                .setTotalUsage(appTotal)
                .setNativeUsage(appNative)
                .setDalvikUsage(appDalvik)
                .setOtherUsage(appOther)
                .setTimeStamp(timeStamp)
                .build();
    }

    private AndroidMemUsagePBMessage.AndroidMemUsageMessage getDumpsysMemInfo() {
        AndroidMemUsagePBMessage.AndroidMemUsageMessage ret = null;
        // Runs the command through the daemon interface; null output leaves the result null and
        // the sample is skipped.
        byte[] bytes = DaemonInterface.getCommandOutput("dumpsys meminfo  --local --checkin " + mPid);

        if (null != bytes) {
            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes)));
                try {
                    // The first line is skipped and only the second is parsed.
                    bufferedReader.readLine();  // skip the header line
                    String values = bufferedReader.readLine(); // line holding the values
                    ret = ParseDumpSysMem.parse(values);
                } finally {
                    // The reader is closed even when reading or parsing throws.
                    bufferedReader.close();
                }
            } catch (IOException e) {
                DebugLog.log(1, "getDumpsysMemInfo IOException");
            }
        }

        return ret;
    }

    /**
     * Sends through the socket when one is given and otherwise writes to the stream, which must
     * then be open; a null message is skipped.
     */
    private void writeMemoryUsage(MessageLite message, DataOutputStream stream, SocketThread sock, int reportType) throws IOException {
        if (message == null) {
            return;
        }

        if (sock != null) {
            sock.sendMessage(reportType, message);
        } else {
            // Writes a varint length before the bytes, the framing the loader's parseDelimitedFrom
            // reads back.
            message.writeDelimitedTo(stream);
        }
    }

    public void setWaitObject(WaitObject waitObject) {
        mWaitObject = waitObject;
    }

    public void setActivityManager(ActivityManager manager) {
        mManager = manager;
    }

    public void setProfiledPackageName(String packageName) {
        mPackageName = packageName;
    }

    public void setSelfPackageName(String packageName) {
        mMetrPackageName = packageName;
    }

    public void setBaseDir(File file) {
        mBaseDir = file;
    }

    public void setDaemonPid(int pid) {
        mDaemonPid = pid;
    }
}
