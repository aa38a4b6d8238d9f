/*
 * Samples battery current and voltage every 200 ms, using the BatteryManager service and the
 * sticky battery-changed broadcast. Each sample is sent as an InstantaneousPowerMessage through
 * the socket thread, or length-delimited into an InstPowerMessage file under the base directory.
 * The context, wait object and written listener must be set before start: the context is used at
 * the top of run, the wait object gates every pass, and the listener is notified when run ends.
 * Unlike the sysfs-based power thread, any I/O error ends sampling instead of retrying.
 */
package com.lorvedex.metricscollector.threads;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.lorvedex.metricscollector.interfaces.IMetricsWrittenListener;
import com.lorvedex.metricscollector.protobuf.InstantaneousPowerPBMessage;
import com.lorvedex.metricscollector.utils.MathUtil;
import com.lorvedex.metricscollector.utils.WaitObject;

import debug.logging.DebugLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PowerCaptureThreadBattMan extends Thread {

    private WaitObject waitObject;
    private File mBaseDir;
    private IMetricsWrittenListener mMetricsWrittenListener;
    private IntentFilter ifilter = null;
    private SocketThread socketThread;
    /**
     * Context used to obtain the battery service and to read the battery broadcast; setContext and
     * setmContext both write it.
     */
    Context mContext;

    public void setMetricsWrittenListener(IMetricsWrittenListener l) {
        this.mMetricsWrittenListener = l;
    }

    public Context getmContext() {
        return mContext;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    public void setSocketThread(SocketThread socketThread) {
        this.socketThread = socketThread;
    }

    @Override
    @TargetApi(21)
    public void run() {
        Thread.currentThread().setName(this.getClass().getSimpleName());
        DataOutputStream stream = null;
        boolean keepRunning = false;
        // The service handle is fetched once and reused on every pass.
        BatteryManager mbm = (BatteryManager) mContext.getSystemService(Context.BATTERY_SERVICE);

        // In file mode, a failed open is logged and keepRunning stays false, so only the listener
        // is notified.
        if (socketThread == null) {
            try {
                File instPowerFile = new File(mBaseDir, "InstPowerMessage");
                stream = new DataOutputStream(new FileOutputStream(instPowerFile));
                keepRunning = true;
            } catch (IOException e) {
                DebugLog.log(1, "IOException occured in accessing to powfile: " + e.getStackTrace().toString());

            }
        } else
            keepRunning = true;

        while (keepRunning) {
            try {
                int currentValue = 0;
                int voltageValue = 0;
                ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Registering with a null receiver only returns the current sticky battery-changed
                // intent, so nothing stays registered between passes.
                Intent batteryStatus = mContext.registerReceiver(null, ifilter);
                currentValue = mbm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
                // Current comes from the battery property and voltage from the broadcast extra. A
                // missing voltage extra yields -1, which the abs below turns into 1.
                voltageValue = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);

                float currentVal = Math.abs(currentValue);
                float voltVal = Math.abs(voltageValue);

                DebugLog.log(1, "Reading Battery data currentValue and voltVal " + currentVal + " / " + voltVal);
                currentVal = MathUtil.convertCurUnitsToMA(currentVal);
                voltVal = MathUtil.convertVolUnitsToV(voltVal);

                // A pass whose converted current or voltage is not positive sends nothing but
                // still waits and continues.
                if (currentVal > 0 && voltVal > 0) {
                    long timeStamp = System.nanoTime() / 1000000;

                    InstantaneousPowerPBMessage.InstantaneousPowerMessage msg =
                            InstantaneousPowerPBMessage.InstantaneousPowerMessage
                                    .newBuilder()
                                    .setCurrentVal(currentVal)
                                    .setVoltageVal(voltVal)
                                    .setTimeStamp(timeStamp)
                                    .build();

                    if (socketThread != null) {
                        DebugLog.log(1, "send the powerMessage by socketThread");
                        socketThread.sendMessage(18, msg);
                    } else {
                        DebugLog.log(1, "write powerMessage into powFile");
                        msg.writeDelimitedTo(stream);
                    }
                }
                // Waits up to 200 ms unless notified, checking the run flag before and after, so a
                // stop during the wait takes no further sample.
                synchronized (waitObject) {
                    keepRunning = waitObject.getRunningCond();
                    if (keepRunning) {
                        waitObject.wait(200);
                        keepRunning = waitObject.getRunningCond();
                    }
                }
            } catch (InterruptedException e) {
                DebugLog.log(1, "InterruptedException occured in reading battery data: " + e.getStackTrace().toString());
                keepRunning = false;
            } catch (IOException e) {
                // An I/O error from sending or writing a sample ends the loop rather than
                // retrying.
                DebugLog.log(1, "IOException occured in reading battery data: " + e.getStackTrace().toString());
                keepRunning = false;
            }
        }

        // Only file mode has a stream to close.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                DebugLog.log(1, "IOException occured in closing powfile: " + e.getStackTrace().toString());
            }
        }

        // Reached on every exit, including when the output file could not be opened and no sample
        // was taken.
        mMetricsWrittenListener.metricsWritten();

        DebugLog.log(1, "Power Bat Manager Called: ");


    }

    public void setWaitObject(WaitObject waitObject) {
        this.waitObject = waitObject;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * This overload stores the StopRecordingThread itself as the listener, so that class must
     * implement IMetricsWrittenListener.
     */
    public void setMetricsWrittenListener(StopRecordingThread stopRecordingThread) {
        this.mMetricsWrittenListener = stopRecordingThread;
    }

    public void setBaseDir(File baseDir) {
        this.mBaseDir = baseDir;
    }

}
