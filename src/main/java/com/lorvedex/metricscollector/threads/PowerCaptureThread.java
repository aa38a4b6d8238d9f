/*
 * Samples battery current and voltage from power_supply sysfs nodes every 500 ms and emits each
 * sample as an InstantaneousPowerMessage protobuf. Samples go either through the socket thread or,
 * length-delimited, into an InstPowerMessage file under the base directory. run first tries the
 * fixed battery folder; failing that, checkFoldersForSupport scans the power_supply subfolders.
 * checkVoltageAndCurrentNodes then records in instCurrFileName and instVoltFileName which entries
 * the loop reopens on each pass. The wait object and the written listener must be set before
 * start, and the listener is notified on every return from run.
 */
package com.lorvedex.metricscollector.threads;

import android.util.Log;

import com.lorvedex.metricscollector.interfaces.IMetricsWrittenListener;
import com.lorvedex.metricscollector.protobuf.InstantaneousPowerPBMessage;
import com.lorvedex.metricscollector.utils.MathUtil;
import com.lorvedex.metricscollector.utils.ProcessUtils;
import com.lorvedex.metricscollector.utils.WaitObject;

import debug.logging.DebugLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class PowerCaptureThread extends Thread {

    private WaitObject mWaitObject;
    private File mBaseDir;
    private IMetricsWrittenListener mMetricsWrittenListener;
    private SocketThread socketThread;
    /**
     * Entry names inside the chosen battery folder. They are set either to the standard names or
     * by the folder scan, and are resolved against the folder on every sampling pass.
     */
    private String instCurrFileName = null;
    private String instVoltFileName = null;

    public void setSocketThread(SocketThread socketThread) {
        this.socketThread = socketThread;
    }

    public void setMetricsWrittenListener(IMetricsWrittenListener mr) {
        this.mMetricsWrittenListener = mr;
    }

    public void setBaseDir(File baseDirectory) {
        this.mBaseDir = baseDirectory;
    }

    public void setWaitObject(WaitObject waitObject) {
        this.mWaitObject = waitObject;
    }

    /**
     * Scans one folder's entries for any of the voltage name fragments and for current_now. A
     * later match overwrites an earlier one, so with several candidates the last listed wins. The
     * fields may be written even when the method returns false, but a true return means both name
     * entries in this folder.
     */
    boolean checkVoltageAndCurrentNodes(File baseFolder) {
        boolean voltValueFound = false;
        boolean currentValueFound = false;

        if (baseFolder.listFiles() != null) {
            File[] files = baseFolder.listFiles();
            for (File f : files) {
                if (f.getName().contains("voltage_now") || f.getName().contains("batt_vol") || f.getName().contains("InstatVolt")) {
                    if (instVoltFileName != null) {
                        if (instVoltFileName.equals("voltage_now")) {
                        }

                    }
                    // save string
                    instVoltFileName = f.getName();
                    voltValueFound = true;
                }
                if (f.getName().contains("current_now")) {
                    // save string
                    instCurrFileName = f.getName();
                    currentValueFound = true;
                }

            }
            if (voltValueFound && currentValueFound) {
                return true;
            }

        }

        return false;
    }

    /**
     * Returns the first subdirectory of startDir, in listFiles order, that holds both a voltage
     * entry and a current entry. Returns null if startDir is missing, cannot be listed or has no
     * such subdirectory.
     */
    File checkFoldersForSupport(String startDir) {
        File[] files;
        File f = new File(startDir);

        if (ProcessUtils.fileExists(f)) {
            files = f.listFiles();
            if (files == null) {
                return null;
            }

            for (File part : files) {
                if (part.isDirectory()) {
                    if (checkVoltageAndCurrentNodes(part)) {
                        return part;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void run() {
        Thread.currentThread().setName(this.getClass().getSimpleName());
        File batteryFolder = null;
        DataOutputStream stream = null;
        boolean keepRunning = false;

        File currFile = new File("/sys/class/power_supply/battery/current_now");
        File voltFile = new File("/sys/class/power_supply/battery/voltage_now");

        // Both standard files must exist to take this path; otherwise the scan chooses the folder
        // and entry names.
        if (ProcessUtils.fileExists(currFile) && ProcessUtils.fileExists(voltFile)) {
            DebugLog.log(1, "currentFile and voltageFile existed");
            batteryFolder = new File("/sys/class/power_supply/battery/");
            instCurrFileName = "current_now";
            instVoltFileName = "voltage_now";

        } else {
            DebugLog.log(1, "currentFile or voltageFile not existed");
            batteryFolder = checkFoldersForSupport("/sys/class/power_supply/");
        }

        // With no usable folder, the listener is notified and run returns before any output file
        // is created.
        if (batteryFolder == null) {
            DebugLog.log(1, "batteryFolder is null");
            mMetricsWrittenListener.metricsWritten();
            return;
        }

        // In file mode, a failed open leaves keepRunning false, so the loop is skipped and only
        // the listener is notified.
        if (socketThread == null) {
            try {
                File instPowerFile = new File(mBaseDir, "InstPowerMessage");
                stream = new DataOutputStream(new FileOutputStream(instPowerFile));
                keepRunning = true;
            } catch (IOException exp) {
            }
        } else {
            keepRunning = true;
        }

        while (keepRunning) {
            InstantaneousPowerPBMessage.InstantaneousPowerMessage msg = null;
            BufferedReader currReader = null;
            BufferedReader voltReader = null;
            try {
                String currentValueStr;
                String voltageValueStr;
                float voltageValue = 0;
                float currentValue = 0;
                long timeStamp = 0;

                // Both files are reopened on each pass, so every read starts at their first line.
                currReader = new BufferedReader(new FileReader(new File(batteryFolder, instCurrFileName)));
                voltReader = new BufferedReader(new FileReader(new File(batteryFolder, instVoltFileName)));

                currentValueStr = currReader.readLine();
                voltageValueStr = voltReader.readLine();

                // A null line from an empty file, or any non-integer text, throws
                // NumberFormatException, which is handled below like an I/O error. The sign is
                // dropped, so only the magnitude goes on to the MathUtil conversions.
                currentValue = Math.abs(Integer.parseInt(currentValueStr));
                voltageValue = Math.abs(Integer.parseInt(voltageValueStr));
                DebugLog.log(1, "currentVal and voltVal is: " + currentValue + " / " + voltageValue);
                currentValue = MathUtil.convertCurUnitsToMA(currentValue);
                voltageValue = MathUtil.convertVolUnitsToV(voltageValue);

                // When either converted value is not positive, no message is written for that pass
                // but the loop continues.
                if (currentValue > 0 && voltageValue > 0) {
                    timeStamp = System.nanoTime() / 1000000;

                    msg =
                            InstantaneousPowerPBMessage.InstantaneousPowerMessage
                                    .newBuilder()
                                    .setCurrentVal(currentValue)
                                    .setVoltageVal(voltageValue)
                                    .setTimeStamp(timeStamp)
                                    .build();

                    if (socketThread != null)
                        socketThread.sendMessage(18, msg);
                    else {
                        msg.writeDelimitedTo(stream);
                    }
                }
                currReader.close();
                voltReader.close();

                // Checks the run flag under the lock, waits up to 500 ms unless notified, and
                // checks again, so a stop during the wait ends the loop promptly.
                synchronized (mWaitObject) {
                    keepRunning = mWaitObject.getRunningCond();
                    if (keepRunning) {
                        mWaitObject.wait(500);
                        keepRunning = mWaitObject.getRunningCond();
                    }
                }
            } catch (IOException | NumberFormatException exp) {
                // A read, parse or write failure skips this sample and waits the usual 500 ms
                // before the next try; only a stop signal or an interrupt ends the loop.
                DebugLog.log(1, "IOException: " + exp.getStackTrace().toString());
                // give another chance to read power data after the usual pause.
                try {
                    synchronized (mWaitObject) {
                        keepRunning = mWaitObject.getRunningCond();
                        if (keepRunning) {
                            mWaitObject.wait(500);
                            keepRunning = mWaitObject.getRunningCond();
                        }
                    }
                } catch (InterruptedException ie) {
                    keepRunning = false;
                }
            } catch (InterruptedException ex) {
                DebugLog.log(1, "InterruptedException: " + ex.getStackTrace().toString());
                keepRunning = false;
            } finally {
                // This also runs after a successful pass; closing a BufferedReader that is already
                // closed has no effect.
                closeQuietly(currReader);
                closeQuietly(voltReader);
            }

        }

        // stream is non-null only in file mode and only when the file opened.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on every exit from the loop, including when the loop never ran because the file
        // could not be opened.
        mMetricsWrittenListener.metricsWritten();
        Log.i("MetricsTowriteThread", "Power normal Called");
    }

    private static void closeQuietly(BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
    }

}
