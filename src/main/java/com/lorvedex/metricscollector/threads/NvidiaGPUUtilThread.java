/*
 * Samples GPU load and GPU clock from kernel sysfs nodes about once a second and emits each sample
 * as a GPUUsageMessage protobuf. If a socket thread is set, messages go to it; otherwise they are
 * length-delimited into an NvGPUUsageMessage file under the base directory. run picks the first
 * existing load node and clock node from fixed candidate lists and reads the maximum frequency
 * once. It then loops until the shared WaitObject reports stop, an interrupt arrives, or neither
 * node exists. The wait object and the written listener must be set before start, since run locks
 * the first on every pass and calls the second on exit.
 */
package com.lorvedex.metricscollector.threads;

import android.util.Log;

import com.lorvedex.metricscollector.interfaces.IMetricsWrittenListener;
import com.lorvedex.metricscollector.protobuf.GPUUsagePBMessage;
import com.lorvedex.metricscollector.utils.ProcessUtils;
import com.lorvedex.metricscollector.utils.WaitObject;

import debug.logging.DebugLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class NvidiaGPUUtilThread extends Thread {

    /**
     * Directory that receives the NvGPUUsageMessage file; it is only used when no socket thread is
     * set.
     */
    private File mBaseDir;
    private WaitObject mWaitObject;
    private IMetricsWrittenListener mMetricsWrittenListener;
    /**
     * When non-null, every sample goes to this thread and no output file is opened.
     */
    private SocketThread socketThread;

    public void setSocketThread(SocketThread socketThread) {
        this.socketThread = socketThread;
    }

    public void setMetricsWrittenListener(IMetricsWrittenListener mr) {
        this.mMetricsWrittenListener = mr;
    }

    public void setBaseDir(File fn) {
        mBaseDir = fn;
    }

    public void setWaitObject(WaitObject mWaitObject) {
        this.mWaitObject = mWaitObject;
    }

    @Override
    public void run() {

        Thread.currentThread().setName(this.getClass().getSimpleName());
        DataOutputStream stream = null;
        boolean keepRunning = false;
        File loadFile;
        File clockFile;
        File minFreqNode;
        File maxFreqNode;

        BufferedReader ldreader = null;
        BufferedReader clkreader = null;
        // These are declared outside the loop, so values persist between passes. maxFreq stays 0
        // when its node is missing or cannot be read, and that disables the frequency scaling
        // below.
        float gpuProcessorUsage = 0;
        long timeStamps = 0;
        int curFreq = 0;
        int maxFreq = 0;

        // In file mode, if the file cannot be opened, keepRunning stays false, the loop is skipped
        // and only the listener is notified.
        if (socketThread == null) {
            try {
                File gpuUsageFile = new File(mBaseDir, "NvGPUUsageMessage");
                stream = new DataOutputStream(new FileOutputStream(gpuUsageFile));

                keepRunning = true;
            } catch (IOException exp) {
            }
        } else {
            keepRunning = true;
        }

        // Each role has its own candidate nodes, tried in the order listed; the first one that
        // exists is used and the rest are ignored.
        loadFile = new File("/sys/devices/platform/host1x/gk20a.0/load");        //load
        File ldFile2 = new File("/sys/devices/platform/host1x/gr3d/load");        //load
        clockFile = new File("/sys/devices/platform/host1x/gk20a.0/devfreq/gk20a.0/cur_freq");    //clock
        File clkFile2 = new File("/sys/devices/platform/host1x/gr3d/devfreq/gr3d/cur_freq");     //clock
        File clkFile3 = new File("/sys/kernel/debug/clock/gbus/rate");                             //clock
        minFreqNode = new File("/sys/devices/platform/host1x/gk20a.0/devfreq/gk20a.0/min_freq");
        maxFreqNode = new File("/sys/devices/platform/host1x/gk20a.0/devfreq/gk20a.0/max_freq");

        // A null loadFile means load is never read, so the usage value stays 0 in every sample.
        if (ProcessUtils.fileExists(loadFile)) {
            DebugLog.log(1, "ldFile1 existed " + loadFile.getPath());
        } else if (ProcessUtils.fileExists(ldFile2)) {
            DebugLog.log(1, "ldFile2 existed " + ldFile2.getPath());
            loadFile = ldFile2;
        } else
            loadFile = null;

        // A null clockFile leaves curFreq at 0, so samples carry clock 0 and are never
        // frequency-scaled.
        if (ProcessUtils.fileExists(clockFile)) {
            DebugLog.log(1, "clkFile1 existed " + clockFile.getPath());
        } else if (ProcessUtils.fileExists(clkFile2)) {
            DebugLog.log(1, "clkFile2 existed " + clkFile2.getPath());
            clockFile = clkFile2;
        } else if (ProcessUtils.fileExists(clkFile3)) {
            DebugLog.log(1, "clkFile3 existed " + clkFile3.getPath());
            clockFile = clkFile3;
        } else
            clockFile = null;

        if (ProcessUtils.fileExists(minFreqNode)) {
            DebugLog.log(1, "minFreq1 existed");
        } else
            minFreqNode = null;

        if (ProcessUtils.fileExists(maxFreqNode)) {
            DebugLog.log(1, "maxFreq1 existed");
        } else
            maxFreqNode = null;

        //Read the minimum frequency
        try {
            if (minFreqNode != null) {
                int minFreq = 0;
                BufferedReader minFreqreader;
                minFreqreader = new BufferedReader(new FileReader(minFreqNode));
                try {
                    minFreq = Integer.parseInt(minFreqreader.readLine());
                } finally {
                    minFreqreader.close();
                }
            }

        } catch (FileNotFoundException exp) {
            DebugLog.log(1, "run() FileNotFoundException: " + exp.getStackTrace().toString());
        } catch (IOException exp) {
            DebugLog.log(1, "run() IOException: " + exp.getStackTrace().toString());
        }

        //Read the maximum frequency
        try {
            // The maximum frequency is read once before sampling. A missing node or an IOException
            // leaves maxFreq at 0.
            if (maxFreqNode != null) {
                BufferedReader maxFreqReader;
                maxFreqReader = new BufferedReader(new FileReader(maxFreqNode));
                try {
                    maxFreq = Integer.parseInt(maxFreqReader.readLine());
                } finally {
                    maxFreqReader.close();
                }

            }

        } catch (FileNotFoundException exp) {
            DebugLog.log(1, "FileReader(maxFreq) FileNotFoundException: " + exp.getStackTrace().toString());
        } catch (IOException exp) {
            DebugLog.log(1, "FileReader(maxFreq) IOException: " + exp.getStackTrace().toString());
        }

        // Sampling runs if at least one of the two nodes exists. Only when both are missing does
        // run skip straight to closing and notifying the listener.
        if ((loadFile == null) && (clockFile == null)) {
            DebugLog.log(1, "loadFile is null or clockFile is null ");
            keepRunning = false;
        }
        while (keepRunning) {
            try {
                String loadLine;
                String clockLine;
                // Readers are opened fresh on each pass and closed at its end, so every pass reads
                // the node's first line anew.
                if (loadFile != null) {
                    ldreader = new BufferedReader(new FileReader(loadFile));
                }
                if (clockFile != null) {
                    clkreader = new BufferedReader(new FileReader(clockFile));

                }

                //Read the Percentage GPU Usage
                if (ldreader != null) {
                    loadLine = ldreader.readLine();
                    // For example, a load line of 750 becomes 75.0 after the division below.
                    gpuProcessorUsage = Integer.parseInt(loadLine);

                    //divided by 10 to convert from 0-1000 to 0-100
                    gpuProcessorUsage /= 10;
                }


                if (clkreader != null) {
                    clockLine = clkreader.readLine();
                    curFreq = Integer.parseInt(clockLine);
                }

                // Scales load by how close the clock is to its maximum. For example, 75.0 at a
                // curFreq of 500000000 against a maxFreq of 1000000000 becomes 37.5. The step is
                // skipped when either frequency is 0.
                if (curFreq > 0 && maxFreq > 0) {
                    gpuProcessorUsage = gpuProcessorUsage * ((float) curFreq / (float) maxFreq);
                }


                // Caps the result at 100, which is reached for example when curFreq exceeds
                // maxFreq or load exceeds 1000.
                if (gpuProcessorUsage > 100) {
                    gpuProcessorUsage = 100;
                }
                // Negative values send nothing. With no load node the usage is 0, and a sample is
                // still sent that carries only the clock.
                if (gpuProcessorUsage >= 0) {
                    // Converts the monotonic nanoTime to milliseconds, e.g. 5000000000 ns gives
                    // 5000. These values are comparable between samples but are not wall-clock
                    // time.
                    timeStamps = System.nanoTime() / 1000000;
                    DebugLog.log(1, "usage and  timeStamp " + gpuProcessorUsage + " / " + timeStamps);
                    GPUUsagePBMessage.GPUUsageMessage msg =
                            GPUUsagePBMessage.GPUUsageMessage
                                    .newBuilder()
                                    .setUsage(gpuProcessorUsage)
                                    .setClock(curFreq)
                                    .setTimeStamps(timeStamps)
                                    .build();

                    writeOtherGpuUsage(msg, stream, socketThread);
                }

                if (ldreader != null) {
                    ldreader.close();
                }
                if (clkreader != null) {
                    clkreader.close();
                }
                // Checks the run flag under the wait object's lock, waits up to 1000 ms unless
                // notified, then checks again. A stop signalled during the wait therefore ends the
                // loop without taking another sample.
                synchronized (mWaitObject) {
                    keepRunning = mWaitObject.getRunningCond();
                    if (keepRunning) {
                        mWaitObject.wait(1000);
                        keepRunning = mWaitObject.getRunningCond();
                    }
                }
            } catch (IOException exp) {
                // On a read or write error the pass is abandoned and both readers are closed. The
                // thread then pauses the same way before the next attempt, so an I/O failure alone
                // does not stop sampling.
                DebugLog.log(1, "keepRunning IOException: " + exp.getStackTrace().toString());
                closeQuietly(ldreader);
                closeQuietly(clkreader);
                synchronized (mWaitObject) {
                    keepRunning = mWaitObject.getRunningCond();
                    if (keepRunning) {
                        try {
                            mWaitObject.wait(1000);
                            keepRunning = mWaitObject.getRunningCond();
                        } catch (InterruptedException ie) {
                            keepRunning = false;
                        }
                    }
                }
            } catch (InterruptedException ex) {
                // An interrupt during the wait ends sampling.
                DebugLog.log(1, "keepRunning InterruptedException: " + ex.getStackTrace().toString());
                keepRunning = false;
            }


        }
        // Only file mode owns a stream to close.
        if (socketThread == null && stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
        // This is reached whether or not sampling ever started, so the listener also hears from
        // this thread when no node or output file was available.
        mMetricsWrittenListener.metricsWritten();

        Log.i("MetricsTowriteThread", "NvidiaGPU Called");
    }

    /**
     * Routes one message: to the socket thread with tag 16 when one is set, or else appended to
     * the file with a length prefix so that consecutive messages can be split when read back.
     */
    private void writeOtherGpuUsage(GPUUsagePBMessage.GPUUsageMessage msg, DataOutputStream stream, SocketThread socketThread)
            throws IOException {
        if (socketThread != null) {
            socketThread.sendMessage(16, msg);
        } else {
            msg.writeDelimitedTo(stream);
        }
    }

    /**
     * Closes a reader and swallows any close error, so cleanup in the error path cannot throw.
     */
    private static void closeQuietly(BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
    }

}
