/*
 * DebugLog tree that appends each log message to a file chosen through ConfigLogNameAndPath. The
 * file, its name and its path are static, so every instance writes to one target, and a later
 * configure call redirects all of them. Until the file is configured, or when storage is not
 * mounted or the folder cannot be made, the file is null and log drops the message with an error
 * in android.util.Log.
 */
package com.lorvedex.metricscollector.utils;

import android.os.Environment;
import android.util.Log;

import debug.logging.DebugLog;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLoggingTree extends DebugLog.Tree {

    private static final String LOG_TAG = "FileLoggingTree";
    private static File file;
    private static String mfileName = "";
    private static String mlogPath = "";

    public void ConfigLogNameAndPath(String logPath, String fileName) {
        mlogPath = logPath;
        mfileName = fileName;
        // The file stays null, and logging is skipped, if generateFileByPathAndFileName fails.
        file = generateFileByPathAndFileName(mlogPath, mfileName);
    }


    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        try {

            if (file == null) {
                Log.e(LOG_TAG, "FileLoggingTree log file is null : ");
                return;
            }

            // A new formatter is built on each call; SimpleDateFormat is not thread-safe, so no
            // instance is shared between threads.
            String dateFormat = "E MMM dd yyyy 'at' hh:mm:ss:SSS aaa";
            String date = new SimpleDateFormat(dateFormat, Locale.getDefault()).format(new Date());

            // Opened in append mode so earlier lines are kept; try-with-resources closes the
            // writer even when a write throws.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.append("JAVA LOG:: ").append(date);
                writer.append(" caller: ").append(tag).append(" CONTENT:: ").append(message);
                writer.append("\n");
                writer.flush();
                writer.close();
            }

        } catch (Exception e) {
            // Failures are reported through android.util.Log, not thrown to the caller.
            Log.e(LOG_TAG, "Error while logging into file : " + e);
        }
    }

    @Override
    protected String createStackElementTag(StackTraceElement element) {
        return super.createStackElementTag(element) + " - " + element.getLineNumber();
    }

    private static File generateFileByPathAndFileName(String path,String fileName) {

        if (isExternalStorageAvailable()) {
            File logFileFolder = new File(path);

            boolean result = logFileFolder.exists();

            if (!result) {
                // mkdirs also creates missing parent folders and returns false on failure, which
                // leads to a null result.
                result = logFileFolder.mkdirs();
            }

            if (result) {
                return new File(logFileFolder, fileName);
            }

        }
        return null;
    }

    /**
     * Like generateFileByPathAndFileName, but the folder is named relative to the app's folder
     * under the external storage root.
     */
    private static File generateFile(String folder, String fileName) {

        if (isExternalStorageAvailable()) {
            File logFileFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "com.lorvedex.metricscollector" + File.separator + folder);

            boolean result = logFileFolder.exists();

            if (!result) {
                result = logFileFolder.mkdirs();
            }

            if (result) {
                return new File(logFileFolder, fileName);
            }

        }
        return null;
    }

    private static boolean isExternalStorageAvailable() {
        // The file is only created when external storage is mounted for reading and writing.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
