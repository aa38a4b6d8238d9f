/*
 * Sends one request over the socket it is given: an int 4, a buffer size of 32*1024, an optional
 * timestamp, and a log file path under the given directory. The timestamp is sent only above SDK
 * level 21. Each string is sent as an int length followed by its bytes.
 */
package com.lorvedex.metricscollector.threads;

import android.os.Build;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StartLogcatThread extends Thread{

    private Socket mHelpSocket;
    private File filePath;

    public StartLogcatThread(Socket socket, File filePath){
        mHelpSocket = socket;
        this.filePath = filePath;
    }

    @Override
    public void run() {
        OutputStream out = null;
        String path;
        try {
            out = mHelpSocket.getOutputStream();
            DataOutputStream dout = new DataOutputStream(out);
            dout.writeInt(4);
            dout.writeInt(32*1024);

            // The receiver must expect the timestamp field only when the SDK level is above 21.
            if(Build.VERSION.SDK_INT > 21) {
                String timestamp = generateTimestamp();
                dout.writeInt(timestamp.length());
                // writeBytes writes the low byte of each char, so the length sent equals the byte
                // count only for single-byte characters.
                dout.writeBytes(timestamp);
            }

            path = filePath + File.separator+ "android_app_logcat.txt";
            dout.writeInt(path.length());
            dout.writeBytes(path);
        }
        catch (IOException e)
        {
            // The stream is not closed on success or on failure.
            Log.e("LorveDex", "Exception trying to get Output Stream");
        }
    }

    private String generateTimestamp() {
        String pattern = "MM-dd HH:mm:ss.SSS";
        String timestamp = new SimpleDateFormat(pattern).format(new Date());
        return timestamp;
    }
}
