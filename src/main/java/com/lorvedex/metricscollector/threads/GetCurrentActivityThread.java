package com.lorvedex.metricscollector.threads;

import android.app.ActivityManager;
import android.util.Log;

import com.lorvedex.metricscollector.interfaces.ICommandsSentListener;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;

/**
 * This Class will be run as a Thread and it will be checking the packageName of
 * the current foremost activity
 */
public class GetCurrentActivityThread extends Thread {

	private Socket mSocket;
	private ActivityManager mActManager;
	private ICommandsSentListener mListener;
	private boolean mStop;

	public GetCurrentActivityThread(Socket socket) {
		this.mSocket = socket;

	}

	public void setActivityManager(ActivityManager actManager) {
		this.mActManager = actManager;
	}

	public synchronized void stopThread(boolean stop) {
		this.mStop = stop;
	}

	/**
	 * Returns "package/class" for the activity at the top of the most recent task.
	 */
	public String getCurrPkgNameActivity() {
		List<ActivityManager.RunningTaskInfo> taskInfo = mActManager.getRunningTasks(1);
		ActivityManager.RunningTaskInfo topActivity = taskInfo.get(0);
		return topActivity.topActivity.getPackageName() + "/" + topActivity.topActivity.getClassName();
	}

	/**
	 * Sends the foreground activity to the daemon whenever it changes, checking about every 150 ms
	 * until stopThread(true) is called. The listener is called once before the loop and again
	 * after each successful send.
	 */
	public void run() {
		DataOutputStream output = null;
		mStop = false;
		// Polled names always contain '/', so this never matches, and the first poll always sends.
		String lastPkgName = "Not Initialized";
		boolean exception = false;

		try {
			output = new DataOutputStream(mSocket.getOutputStream());
		} catch (IOException e) {
			Log.e("LorveDex", "Exception trying to get Output Stream");
			exception = true;
		}

		mListener.commandsSent();

		while ((!mStop) && (!exception)) {
			String pkgName = getCurrPkgNameActivity();

			if (!pkgName.equals(lastPkgName)) {
				try {
					sendPname(output, pkgName);
					lastPkgName = pkgName;
				} catch (IOException e) {
					Log.e("LorveDex", "Exception trying to send Pname to daemon");
					// The name is recorded even when the send fails, so it is not resent until the
					// activity changes.
					lastPkgName = pkgName;
				}
			}

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.e("LorveDex", "Exception while sleeping");
			}
		}
	}

	private void sendPname(DataOutputStream output, String pkgName) throws IOException {
		// writeBytes writes only the low 8 bits of each char, so the length prefix equals the byte
		// count, but characters outside Latin-1 are not preserved.
		output.writeInt(4);
		output.writeInt(1024);
		output.writeInt(pkgName.length());
		output.writeBytes(pkgName);

		mListener.commandsSent();

	}

	public void setListener(ICommandsSentListener listeners) {
		this.mListener = listeners;
	}
}
