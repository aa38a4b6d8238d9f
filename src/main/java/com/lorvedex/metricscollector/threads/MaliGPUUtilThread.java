/*
 * Polls the Mali GPU's utilization and, where available, its clock once per loop pass from the
 * first existing kernel file of each pair, and turns each reading into a GPUUsageMessage. Each
 * message goes to the SocketThread when one was injected, or otherwise is appended as a
 * length-delimited record to "MaliGPUUsageMessage" under the base directory. The loop repeats
 * about once a second while the shared WaitObject's running condition stays true. A notify on that
 * object wakes it early. When the loop ends, the file stream is closed and the listener's
 * metricsWritten is called. All setters except setSocketThread must be called before start.
 */
package com.lorvedex.metricscollector.threads;

import com.lorvedex.metricscollector.interfaces.IMetricsWrittenListener;
import com.lorvedex.metricscollector.protobuf.GPUUsagePBMessage;
import com.lorvedex.metricscollector.utils.WaitObject;

import debug.logging.DebugLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class MaliGPUUtilThread extends Thread {
    private File mBaseDir;
    private IMetricsWrittenListener mMetricsWrittenListener;
    private WaitObject mWaitObject;
    /**
     * When non-null, samples are sent through this thread and no file is opened here.
     */
    private SocketThread socketThread;

    public void setSocketThread(SocketThread socketThread) {
        this.socketThread = socketThread;
    }

    public void setMetricsWrittenListener(IMetricsWrittenListener metricsWrittenListener) {

        mMetricsWrittenListener = metricsWrittenListener;
    }

    public void setBaseDir(File baseDir) {

        mBaseDir = baseDir;
    }

    public void setWaitObject(WaitObject waitObject) {

        mWaitObject = waitObject;
    }

    @Override
    public void run() {

        boolean metricsShouldRun = true;
        Thread.currentThread().setName(this.getClass().getSimpleName());

        DataOutputStream gpuUsageOutputStream = null;

        // The file is opened only when there is no socket; if opening fails, the loop is skipped
        // entirely but the listener is still notified at the end.
        if (socketThread == null) {
            try {
                File gpuUsageMessageFile = new File(mBaseDir, "MaliGPUUsageMessage");
                gpuUsageOutputStream = new DataOutputStream(new FileOutputStream(gpuUsageMessageFile));
                metricsShouldRun = true;
            } catch (IOException e) {
                metricsShouldRun = false;
            }
        }

        // If neither utilization file exists, GPUUsage stays -1 on every pass, so no message is
        // ever produced while the loop keeps polling.
        File ldFile1 = new File("/sys/devices/platform/mali.0/utilization");
        File ldFile2 = new File("/proc/mali/utilization");

        File ldFile = null;
        // BufferedReader for led file reader.
        BufferedReader brLed = null;
        if (ldFile1.exists()) {
            ldFile = ldFile1;
            DebugLog.log(1, "ldFile1 existed " + ldFile1.getPath());
        } else if (ldFile2.exists()) {
            ldFile = ldFile2;
            DebugLog.log(1, "ldFile2 existed " + ldFile2.getPath());
        }

        File clkFile1 = new File("/sys/devices/platform/mali.0/clock");
        File clkFile2 = new File("/proc/mali/cur_freq");

        File clkFile = null;
        // BufferedReader for clock file reader.
        BufferedReader brClk = null;
        if (clkFile1.exists()) {
            clkFile = clkFile1;
            DebugLog.log(1, "clkFile1 existed " + clkFile1.getPath());
        } else if (clkFile2.exists()) {
            clkFile = clkFile2;
            DebugLog.log(1, "clkFile2 existed " + clkFile2.getPath());
        }

        while (metricsShouldRun) {
            try {
                int GPUUsage = -1;
                if (ldFile != null) {
                    // The readers are reopened on every pass so each readLine returns the current
                    // value from the start of the file.
                    brLed = new BufferedReader(new FileReader(ldFile));
                }
                if (clkFile != null) {
                    brClk = new BufferedReader(new FileReader(clkFile));
                }
                int GPUClock = -1;

                if (brLed != null) {
                    // A null line or non-numeric text makes Integer.parseInt throw
                    // NumberFormatException, which ends the loop.
                    GPUUsage = Integer.parseInt(brLed.readLine());
                }

                if (brClk != null) {
                    GPUClock = Integer.parseInt(brClk.readLine());
                    // The clock reading is scaled by 1,000,000, so for example 450 becomes
                    // 450000000.
                    GPUClock = GPUClock * 1000000;
                }

                // Readings are clamped to 100, so 130 is sent as 100, while negative values,
                // including the -1 default, produce no message.
                if (GPUUsage > 100) {

                    GPUUsage = 100;
                }
                if (GPUUsage >= 0) {
                    float usage = (float) GPUUsage;
                    // The value comes from the monotonic nanoTime clock in milliseconds, not
                    // wall-clock time.
                    long timeStamp = (long) (System.nanoTime() / 1000000);

                    DebugLog.log(1, "usage and  timeStamp " +usage+" / " + timeStamp);

                    GPUUsagePBMessage.GPUUsageMessage.Builder builder = GPUUsagePBMessage.GPUUsageMessage.newBuilder()
                            .setUsage(usage).setTimeStamps(timeStamp);
                    // The clock field is set only when a clock value was actually read on this
                    // pass.
                    if (GPUClock >= 0) {

                        builder.setClock(GPUClock);
                    }

                    GPUUsagePBMessage.GPUUsageMessage gpuUsageMessage = builder.build();


                    writeOtherGpuUsage(gpuUsageMessage, gpuUsageOutputStream, socketThread);

                }

                if (brLed != null) {
                    brLed.close();
                }

                if (brClk != null) {
                    brClk.close();
                }

                // The condition is read under the lock before and after the one-second wait, so a
                // stop signalled by notify ends the loop without taking another sample.
                synchronized (mWaitObject) {

                    metricsShouldRun = mWaitObject.getRunningCond();

                    if (metricsShouldRun) {

                        mWaitObject.wait(1000L);

                        metricsShouldRun = mWaitObject.getRunningCond();
                    }
                }
            } catch (IOException e) {
                // A read or write IOException does not stop sampling; the thread waits and
                // rechecks the condition, then retries on the next pass.
                DebugLog.log(1, "IOException: " + e.getStackTrace().toString());
                synchronized (mWaitObject) {
                    metricsShouldRun = mWaitObject.getRunningCond();
                    if (metricsShouldRun) {
                        try {
                            mWaitObject.wait(1000L);
                            metricsShouldRun = mWaitObject.getRunningCond();
                        } catch (InterruptedException ie) {
                            metricsShouldRun = false;
                        }
                    }
                }

            } catch (InterruptedException e) {
                DebugLog.log(1, "mWaitObject: " + e.getStackTrace().toString());
                // An interrupt during the wait ends the loop.
                metricsShouldRun = false;
            } catch (NumberFormatException e) {
                DebugLog.log(1, "NumberFormatException: " + e.getStackTrace().toString());
                metricsShouldRun = false;
            } finally {
                try {
                    if (brLed != null) {
                        brLed.close();
                    }
                } catch (IOException e) {
                    DebugLog.log(1, "brLed close IOException: " + e.getStackTrace().toString());
                }
                try {
                    if (brClk != null) {
                        brClk.close();
                    }
                } catch (IOException e) {
                    DebugLog.log(1, "brClk close IOException: " + e.getStackTrace().toString());
                }
            }
        }

        // Only the file stream this thread opened is closed here; the socket path is left to the
        // SocketThread.
        if (socketThread == null && gpuUsageOutputStream != null) {
            try {
                gpuUsageOutputStream.close();
            } catch (IOException e1) {
                DebugLog.log(1, "gpuUsageFile close IOException: " );
            }
        }

        mMetricsWrittenListener.metricsWritten();
        DebugLog.log(1, "MaliGPU Called");
    }

    private void writeOtherGpuUsage(GPUUsagePBMessage.GPUUsageMessage gpuUsageMessage, DataOutputStream gpuUsageOutputStream,
                                    SocketThread socketThread) throws IOException {
        if (socketThread != null) {
            socketThread.sendMessage(16, gpuUsageMessage); // send the GPU usage data via the socket thread if set
        } else {
            // The records are delimited so a reader can parse them back one after another with
            // parseDelimitedFrom.
            gpuUsageMessage.writeDelimitedTo(gpuUsageOutputStream);
        }
    }
}
