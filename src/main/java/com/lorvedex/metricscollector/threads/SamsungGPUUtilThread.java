/*
 * Samples GPU load about once a second from Samsung-style sysfs nodes and records each sample as a
 * GPU usage protobuf message. Samples go either to a length-delimited file in the base directory
 * or, when one is set, through a socket thread. The setters must all be called before start(). The
 * wait object is locked for the pause between samples and polled for the stop condition. The
 * listener is notified once the loop ends and the file is closed. Above API level 23, reads go
 * through the native daemon interface instead of direct file reads.
 */
package com.lorvedex.metricscollector.threads;

import android.os.Build;
import android.util.Log;

import com.lorvedex.metricscollector.interfaces.IMetricsWrittenListener;
import com.lorvedex.metricscollector.jni.DaemonInterface;
import com.lorvedex.metricscollector.protobuf.GPUUsagePBMessage;
import com.lorvedex.metricscollector.utils.ProcessUtils;
import com.lorvedex.metricscollector.utils.WaitObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class SamsungGPUUtilThread extends Thread {

    /**
     * Shared with the controlling code: its running condition ends the loop, and a notify on it
     * cuts the one-second wait short.
     */
    private WaitObject mWaitObject;
    private File mBaseDir;
    private IMetricsWrittenListener mMetricsWrittenListener;
    /**
     * When set, samples go to the socket and no output file is created.
     */
    private SocketThread socketThread;

    public void setSocketThread(SocketThread socketThread) {
        this.socketThread = socketThread;
    }

    public void setMetricsWrittenListener(IMetricsWrittenListener listener) {
        mMetricsWrittenListener = listener;
    }

    public void setBaseDir(File file) {
        mBaseDir = file;
    }

    public void setWaitObject(WaitObject obj) {
        mWaitObject = obj;
    }

    /**
     * True if either of the two gpu_busy nodes exists; they are the same pair run() chooses
     * between.
     */
    public static boolean isSamsungStdSysfsAvailable() {
        File gpuUsage = new File("/sys/devices/platform/gpusysfs/gpu_busy");
        File gpuUsage2 = new File("/sys/kernel/gpu/gpu_busy");
        return ProcessUtils.fileExists(gpuUsage) || ProcessUtils.fileExists(gpuUsage2);
    }

    public void run() {

        Thread.currentThread().setName(this.getClass().getSimpleName());
        boolean running = true;
        // Above API 23 the nodes are read through the daemon; otherwise a new FileReader opens
        // them on each iteration.
        boolean useDaemon = (Build.VERSION.SDK_INT > 23);
        BufferedReader usageReader = null;
        BufferedReader clockReader = null;
        DataOutputStream gpuUsageStream = null;
        // keeps the last read clock when a later read gives nothing
        int freq = 0;

        // If the output file cannot be created, sampling never starts, but the listener is still
        // notified at the end.
        if (socketThread == null) {
            try {
                File gpuUsageFile = new File(mBaseDir, "MaliGPUUsageMessage");
                gpuUsageStream = new DataOutputStream(new FileOutputStream(gpuUsageFile));
            } catch (IOException e) {
                running = false;
            }
        }

        File gpuUsageFile = new File("/sys/devices/platform/gpusysfs/gpu_busy");
        File gpuUsageFile2 = new File("/sys/kernel/gpu/gpu_busy");
        File gpuClockFile = new File("/sys/devices/platform/gpusysfs/gpu_clock");
        File gpuClockFile2 = new File("/sys/kernel/gpu/gpu_clock");

        // The platform path is preferred over the kernel path, and with no usage node the loop
        // never runs. A missing clock node only means samples carry no clock.
        if (!ProcessUtils.fileExists(gpuUsageFile)) {
            if (ProcessUtils.fileExists(gpuUsageFile2)) {
                gpuUsageFile = gpuUsageFile2;
            } else {
                gpuUsageFile = null;
                running = false;
            }
        }
        if (!ProcessUtils.fileExists(gpuClockFile)) {
            if (ProcessUtils.fileExists(gpuClockFile2)) {
                gpuClockFile = gpuClockFile2;
            } else {
                gpuClockFile = null;
            }
        }

        while (running) {
            try {
                String usage = null;
                String clock = null;

                if (useDaemon) {
                    byte[] data = DaemonInterface.readFileContentsMutexed(gpuUsageFile.getAbsolutePath());
                    if (data != null)
                        usage = new String(data);
                } else {
                    usageReader = new BufferedReader(new FileReader(gpuUsageFile));
                    usage = usageReader.readLine();
                }

                if (gpuClockFile != null) {
                    if (useDaemon) {
                        byte[] data = DaemonInterface.readFileContentsMutexed(gpuClockFile.getAbsolutePath());
                        if (data != null)
                            clock = new String(data);
                    } else {
                        clockReader = new BufferedReader(new FileReader(gpuClockFile));
                        clock = clockReader.readLine();
                    }
                }

                if (usage != null) {
                    usage = usage.trim();
                    if (clock != null)
                        clock = clock.trim();
                    //manipulate data, we usually have: xx%
                    String[] usageParts = usage.split("%", 2);

                    // Usage is expected as a number optionally followed by '%'; for example "45%"
                    // or "45 %" gives 45. Non-numeric text throws NumberFormatException, which
                    // stops the thread.
                    usage = usageParts[0].trim();

                    float calcUsage = Integer.parseInt(usage);

                    //Only output the clock if it is there, scaled by 1000000
                    if (clockReader != null && clock != null) {
                        // The clock is scaled by 1000000, so 600 becomes 600000000. When the clock
                        // read yields nothing, freq keeps the previous sample's value.
                        freq = Integer.parseInt(clock) * 1000000;
                    }

                    if (clock != null)
                        freq = Integer.parseInt(clock.trim()) * 1000000;

                    // Usage is capped at 100. A negative value is not recorded, but the loop still
                    // waits and continues.
                    if (calcUsage > 100)
                        calcUsage = 100;

                    if (calcUsage >= 0) {
                        // The timestamp is monotonic time in milliseconds from System.nanoTime,
                        // not wall-clock time.
                        long ts = System.nanoTime() / 1000000;
                        if (socketThread == null) {
                            GPUUsagePBMessage.GPUUsageMessage.Builder gpuUsageMsg = GPUUsagePBMessage.GPUUsageMessage.newBuilder();
                            gpuUsageMsg.setUsage(calcUsage).setTimeStamps(ts);
                            // The clock is set only when positive, so a device without a clock
                            // node produces messages without that field.
                            if (freq > 0) {
                                gpuUsageMsg.setClock(freq);
                            }
                            writeOtherGpuUsage(gpuUsageMsg.build(), gpuUsageStream, socketThread);
                        } else {
                            GPUUsagePBMessage.GPUUsageMessage.Builder gpuUsageMsg = GPUUsagePBMessage.GPUUsageMessage.newBuilder();
                            gpuUsageMsg.setUsage(calcUsage).setTimeStamps(ts);
                            if (freq > 0) {
                                gpuUsageMsg.setClock(freq);
                            }
                            writeOtherGpuUsage(gpuUsageMsg.build(), gpuUsageStream, socketThread);

                        }
                    }


                    if (usageReader != null && !useDaemon) {
                        usageReader.close();
                    }
                    if (clockReader != null && !useDaemon) {
                        clockReader.close();
                    }
                    // waitABit calls Object.wait, which requires holding the monitor of
                    // mWaitObject, hence the synchronized block.
                    synchronized (mWaitObject) {
                        running = waitABit();
                    }
                } else {
                    synchronized (mWaitObject) {
                        running = waitABit();
                    }
                }
            } catch (IOException ex) {
                // A failed read skips this sample, and sampling resumes after the usual wait.
                Log.i("MetricsCollector", "Exception1");
                ex.printStackTrace();
                synchronized (mWaitObject) {
                    running = waitABit();
                }
            } catch (NumberFormatException ex) {
                // Unparsable usage or clock text ends sampling for good.
                Log.i("MetricsCollector", "Exception3");
                ex.printStackTrace();
                running = false;
            } finally {
                try {
                    // Readers are closed again here to cover exceptions thrown before the close in
                    // the try block.
                    if (usageReader != null && !useDaemon) {
                        usageReader.close();
                    }
                    if (clockReader != null && !useDaemon) {
                        clockReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // close the output file
        if (socketThread == null && gpuUsageStream != null) {
            try {
                gpuUsageStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Runs on every exit path, including when sampling never started, so the listener always
        // learns this source has finished.
        mMetricsWrittenListener.metricsWritten();
        Log.i("MetricsTowriteThread", "SamsGPU Called");
    }

    /**
     * Returns false at once if the stop condition is already set. Otherwise it waits up to one
     * second, less if notified, and rechecks. An interrupt ends the wait early and leaves running
     * true.
     */
    private boolean waitABit() {
        boolean running = mWaitObject.getRunningCond();

        if (running) {
            try {
                mWaitObject.wait(1000);
                running = mWaitObject.getRunningCond();
            } catch (InterruptedException e) {
            }
        }

        return running;
    }

    /**
     * The socket path passes the message with the fixed id 16. The file path writes it
     * length-delimited, so a reader can parse messages back one at a time with parseDelimitedFrom.
     */
    private void writeOtherGpuUsage(GPUUsagePBMessage.GPUUsageMessage message, DataOutputStream outputStream, SocketThread socketThread) throws IOException {
        if (socketThread != null) {
            socketThread.sendMessage(16, message);
        } else {
            message.writeDelimitedTo(outputStream);
        }
    }
}
