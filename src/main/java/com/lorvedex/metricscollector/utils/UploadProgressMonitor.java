/*
 * Turns JSch SFTP byte counts into a whole percentage and reports it to the sync thread's dialog
 * only when the value rises. init resets the counters for each transfer, and count then adds up
 * the bytes.
 */
package com.lorvedex.metricscollector.utils;

import com.lorvedex.metricscollector.threads.ZipAndSyncForegroundThread;
import com.jcraft.jsch.SftpProgressMonitor;

public class UploadProgressMonitor implements SftpProgressMonitor {

    long count = 0;
    long max = 0;
    /**
     * Starts at -1 so the first count, even at 0%, sends an update.
     */
    private int percent = -1;
    private ZipAndSyncForegroundThread handler = null;

    public UploadProgressMonitor(ZipAndSyncForegroundThread handler) {
        this.handler = handler;
    }

    @Override
    public void init(int op, String src, String dest, long max) {
        this.max = max;
        count = 0;
        percent = -1;
    }

    @Override
    public boolean count(long c) {
        count += c;

        // Integer division truncates: with max 2048, a 1024-byte chunk gives 50, and a further
        // 1023 bytes give 99, not 100.
        if (((int) ((count * 100) / max)) > percent) {
            percent = (int) ((count * 100) / max);
            handler.updateSyncDialog(percent);
        }

        // Returning true lets JSch continue the transfer; false would cancel it.
        return true;
    }

    @Override
    public void end() {

    }

}
