/*
 * Singleton that switches logging on or off for the Java side and the native side together, and
 * points both at one log file. SwitchLog(true) plants a new FileLoggingTree into DebugLog and
 * enables native logging through CpuStats. SwitchLog(false) uproots every tree and drops the tree
 * reference. ConfigLogPathAndFileName takes effect only after logging is switched on, because it
 * needs the planted tree.
 */
package com.lorvedex.metricscollector.utils;

import android.os.Environment;
import android.util.Log;

import com.lorvedex.metricscollector.jni.CpuStats;

import debug.logging.DebugLog;

import java.io.File;

// Customized log for library
public class CustomizeLogger {
    /**
     * Default folder under the external storage root, used when no path is given.
     */
    public static String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.lorvedex.metricscollector" + File.separator + "Log";
    public static String defaultFile = "log.txt";
    /**
     * Volatile so that a thread reading the field sees a fully built instance once getInstance has
     * set it.
     */
    private static volatile CustomizeLogger logInstance = null;
    private static FileLoggingTree logTree = null;
    private String logPath = null;
    private boolean switchTrigger = false;

    private CustomizeLogger() {

        // Rejects any further construction once the single instance has been stored.
        if(logInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
        // The native debug log is initialised once, when the singleton is first created.
        CpuStats.initial_debug_log();
    }

    public static CustomizeLogger getInstance() {
        synchronized(CustomizeLogger.class) {
            if(logInstance == null) {
                logInstance = new CustomizeLogger();
            }
        }
        return logInstance;
    }

    public void SwitchLog(boolean trigger) {
        switchTrigger = trigger;
        ControlJavaLogging(switchTrigger);
        ControlCLogging(switchTrigger);
    }

    // legacy use for debug log
    @Deprecated
    public void PrintLog(String message) {
        if(switchTrigger) {
            DebugLog.log(1, message);
        }
    }

    // default parameters can be both null and empty string
    public void ConfigLogPathAndFileName(String path, String fileName) {

        if(path == null || path.isEmpty()) {
            path = defaultPath;
        }
        if(fileName == null || fileName.isEmpty()) {
            fileName = defaultFile;
        }

        // logTree is non-null only while switchTrigger is true, because SwitchLog sets both
        // together, so this check also guards the call below.
        if(switchTrigger) {
            // config java log
            logTree.ConfigLogNameAndPath(path, fileName);
            // config jni log
            CpuStats.set_path_and_filename(path + "/" + fileName);
        } else {
            Log.e("error of customizedLog", "Please open logging before config path and file");
        }

    }

    private void ControlJavaLogging(boolean on) {
        if(on) {
            logTree = new FileLoggingTree();
            DebugLog.plant(logTree);
        } else {
            // uprootAll removes every planted tree, not only the one planted here.
            DebugLog.uprootAll();
            logTree = null;
        }
    }

    private void ControlCLogging(boolean on) {
        CpuStats.set_log_on_off(on ? 1 : 0);
    }
}
