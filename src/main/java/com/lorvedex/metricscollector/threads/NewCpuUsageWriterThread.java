/*
 * Writes a batch of CPU samples collected elsewhere as protobuf messages: overall and per-thread
 * usage, per-core frequency and on/off state, and optionally total core usage. The constructor
 * copies the caller's arrays, and builder-style setters choose the output (socket thread or
 * per-metric streams) and which sections run. run handles the sections in order, usage then
 * frequency then cores, each with its own error handling, and finally notifies the listener if one
 * was set. Only the first mIndex samples of each array are written.
 */
package com.lorvedex.metricscollector.threads;

import com.lorvedex.metricscollector.interfaces.NewCpuUsageWriterListener;
import com.lorvedex.metricscollector.protobuf.CPUCoresUsagePBMessage;
import com.lorvedex.metricscollector.protobuf.CPUFrequencyPBMessage;
import com.lorvedex.metricscollector.protobuf.CPUUsagePBMessage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class NewCpuUsageWriterThread extends Thread {

    /**
     * Row i is sample i: mUsageArr[i][0] is the usage, [1] and [2] are read only when collectSelf
     * is set; mFreqArr and mStateArr hold one entry per core; mTsArr[i] is the sample's timestamp.
     */
    private float[][] mUsageArr;
    private float[] mTotalArr;
    private float[][] mFreqArr;
    private NewCPUUsageThread.TmpThread[][] mThreadArr;
    private long[] mTsArr;
    private boolean[][] mStateArr;
    /**
     * Count of filled samples; rows at or beyond it are ignored, so the arrays may be longer.
     */
    private int mIndex;
    private boolean collectSelf;
    private boolean collectTotal;
    private boolean isFreqAvailable;

    private DataOutputStream cpuUsageFile;
    private DataOutputStream cpuFreqFile;
    private DataOutputStream cpuCoresFile;

    private NewCpuUsageWriterListener mListener;
    private SocketThread socketThread;

    public SocketThread getSocketThread() {
        return socketThread;
    }

    public NewCpuUsageWriterThread setSocketThread(SocketThread socketThread) {
        this.socketThread = socketThread;
        return this;
    }

    public NewCpuUsageWriterThread setFreqAvailable(boolean freqAvailable) {
        isFreqAvailable = freqAvailable;
        return this;
    }

    /**
     * The copies keep later writes to the caller's float, boolean and long arrays out of this
     * batch; the TmpThread rows copy only references, so those objects stay shared with the
     * caller.
     */
    public NewCpuUsageWriterThread(float[][] usageArr, float totalArr[], float[][] freqArr, long[] tsArr, NewCPUUsageThread.TmpThread[][] threadArr, boolean[][] stateArr, int index) {
        this.mUsageArr = copy2dArray(usageArr);
        this.mTotalArr = Arrays.copyOf(totalArr, totalArr.length);
        this.mFreqArr = copy2dArray(freqArr);
        this.mThreadArr = copy2dThreadArray(threadArr);
        this.mTsArr = Arrays.copyOf(tsArr, tsArr.length);
        this.mStateArr = copy2dArray(stateArr);
        this.mIndex = index;
        this.collectSelf = false;
        this.collectTotal = false;
        this.mListener = null;
    }

    @Override
    public void run() {
        Thread.currentThread().setName(getClass().getSimpleName());
        // An IOException in one section is printed and the next section still runs.
        try {
            writeCpuUsage();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (isFreqAvailable) {
            try {
                writeCpuFreq();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (collectTotal) {
            try {
                writeCpuCores();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mListener != null) {
            mListener.cpuUsageWritten();
        }

    }

    private void writeCpuUsage() throws IOException {

        for (int i = 0; i < mIndex; i++) {


            // A negative usage drops the whole sample, thread usages included, while values above
            // 100 are clamped to 100.
            if (mUsageArr[i][0] > 100) {
                mUsageArr[i][0] = 100;
            } else if (mUsageArr[i][0] < 0) {
                continue;
            }
            CPUUsagePBMessage.CPUUsageMessage.Builder builder = CPUUsagePBMessage.CPUUsageMessage.newBuilder()
                    .setUsage(mUsageArr[i][0]).setTimeStamp(mTsArr[i]);

            if (collectSelf) {
                builder.setUsageMetrics(mUsageArr[i][1]);
                builder.setUsageDaemon(mUsageArr[i][2]);
            }

            // Null slots are skipped, but the slot index j still picks the name setter; with slot
            // 0 null and slot 1 set, setThreadName1 is called and its usage becomes the first
            // threadsUsage entry.
            for (int j = 0; j < mThreadArr[i].length; j++) {
                if (mThreadArr[i][j] != null) {
                    // The clamp changes the shared TmpThread object itself.
                    if (mThreadArr[i][j].usage > 100) {
                        mThreadArr[i][j].usage = 100;
                    }
                    setThreadName(builder, j, mThreadArr[i][j].name);
                    builder.addThreadsUsage(mThreadArr[i][j].usage);
                }
            }

            // With no socket, a failed write to the file is printed and the remaining samples are
            // still attempted.
            if (socketThread != null) {
                socketThread.sendMessage(3, builder.build());
            } else {
                try {
                    builder.build().writeDelimitedTo(cpuUsageFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private void writeCpuFreq() throws IOException {

        for (int i = 0; i < mIndex; i++) {

            CPUFrequencyPBMessage.CPUFrequencyMessage.Builder builder = CPUFrequencyPBMessage.CPUFrequencyMessage.newBuilder();
            builder.setTimeStamp(mTsArr[i]);

            for (int j = 0; j < mFreqArr[i].length; j++) {

                // A core counts as on only if its state is true and its frequency is positive;
                // state true with frequency 0 is written as off with frequency 0, so both lists
                // always have one entry per core.
                boolean cpuOn = mStateArr[i][j] && mFreqArr[i][j] > 0;
                builder.addCpuOn(cpuOn);
                if (cpuOn) {
                    builder.addCpuFrequency(mFreqArr[i][j]);
                } else {
                    builder.addCpuFrequency(0);
                }

            }
            CPUFrequencyPBMessage.CPUFrequencyMessage message = builder.build();
            if (socketThread != null) {
                socketThread.sendMessage(13, builder.build());
            } else {
                try {
                    message.writeDelimitedTo(cpuFreqFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs only when collectTotal is set; it uses the same skip-negative and clamp-to-100 rules as
     * writeCpuUsage, applied to mTotalArr.
     */
    private void writeCpuCores() throws IOException {

        for (int i = 0; i < mIndex; i++) {

            if (mTotalArr[i] > 100) {
                mTotalArr[i] = 100;
            } else if (mTotalArr[i] < 0) {
                continue;
            }
            CPUCoresUsagePBMessage.CPUCoresUsageMessage.Builder builder = CPUCoresUsagePBMessage.CPUCoresUsageMessage.newBuilder();
            builder.setTimeStamp(mTsArr[i]);
            builder.setCpuUsage(mTotalArr[i]);

            CPUCoresUsagePBMessage.CPUCoresUsageMessage message = builder.build();
            if (socketThread != null) {
                socketThread.sendMessage(14, builder.build());
            } else {
                try {
                    message.writeDelimitedTo(cpuCoresFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public NewCpuUsageWriterThread setListener(NewCpuUsageWriterListener mListener) {
        this.mListener = mListener;
        return this;
    }

    public NewCpuUsageWriterThread setCpuUsageFile(DataOutputStream cpuUsageFile) {
        this.cpuUsageFile = cpuUsageFile;
        return this;
    }

    public NewCpuUsageWriterThread setCpuFreqFile(DataOutputStream cpuFreqFile) {
        this.cpuFreqFile = cpuFreqFile;
        return this;
    }

    public NewCpuUsageWriterThread setCpuCoresFile(DataOutputStream cpuCoresFile) {
        this.cpuCoresFile = cpuCoresFile;
        return this;
    }

    public NewCpuUsageWriterThread setCollectSelf(boolean collectSelf) {
        this.collectSelf = collectSelf;
        return this;
    }

    public NewCpuUsageWriterThread setCollectTotal(boolean collectTotal) {
        this.collectTotal = collectTotal;
        return this;
    }

    // Thread names go into numbered builder fields, so the setter is looked up by reflection
    private boolean setThreadName(CPUUsagePBMessage.CPUUsageMessage.Builder builder, int index, String name) {
        boolean success = false;
        try {
            // For index 3 this looks up setThreadName3(String); if the builder has no such method
            // the error is printed and false returned, and the caller still adds the usage value.
            Method mthd = builder.getClass().getDeclaredMethod("setThreadName" + index, new Class[]{String.class});
            mthd.invoke(builder, new Object[]{name});
            success = true;

        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Copies each row array, but the TmpThread elements are the same objects as in the source.
     */
    private static NewCPUUsageThread.TmpThread[][] copy2dThreadArray(NewCPUUsageThread.TmpThread[][] arr) {
        NewCPUUsageThread.TmpThread[][] copy = new NewCPUUsageThread.TmpThread[arr.length][];
        for (int i = 0; i < arr.length; i++) {
            copy[i] = Arrays.copyOf(arr[i], arr[i].length);
        }
        return copy;
    }

    private static float[][] copy2dArray(float[][] arr) {
        float[][] copy = new float[arr.length][];
        for (int i = 0; i < arr.length; i++) {
            copy[i] = Arrays.copyOf(arr[i], arr[i].length);
        }
        return copy;
    }

    private static boolean[][] copy2dArray(boolean[][] arr) {
        boolean[][] copy = new boolean[arr.length][];
        for (int i = 0; i < arr.length; i++) {
            copy[i] = Arrays.copyOf(arr[i], arr[i].length);
        }
        return copy;
    }

}
