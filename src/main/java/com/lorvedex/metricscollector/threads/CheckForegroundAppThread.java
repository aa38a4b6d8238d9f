package com.lorvedex.metricscollector.threads;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.lorvedex.metricscollector.utils.WaitObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This class is responsible to check the foreground application and stops
 * recording (data logging) when the monitored application is no longer in the
 * foreground.
 */
public class CheckForegroundAppThread extends Thread {

	private Handler mHandler;
	private Context mContext;
	private boolean enableUiAnalysis;
	private boolean androidLollipop;
	private String mPackageName, currentActivityName;
	private WaitObject mWaitObject;
	private Socket mSocket;
	private ActivityManager mActManager;
	private WaitObject mStopRecordingWaitObject;
	long appStartingTime;

	public void setContext(Context context) {
		this.mContext = context;
	}

	public void setWaitObject(WaitObject waitObject) {
		this.mWaitObject = waitObject;
	}

	public void setActivityManager(ActivityManager mActManager) {
		this.mActManager = mActManager;
	}

	public void setPackageName(String pn) {
		this.mPackageName = pn;
	}

	public void setAndroidLollipop(boolean androidLollipop) {
		this.androidLollipop = androidLollipop;
	}

	public void setEnableUiAnalysis(boolean enableUiAnalysis) {
		this.enableUiAnalysis = enableUiAnalysis;
	}

	public void setmSocket(Socket socket) {
		this.mSocket = socket;
	}

	/**
	 * Gets the package of the top activity of the running task and records
	 * the top activity name.
	 * 
	 * @return the package name of the top activity
	 */
	private String getForegroundAppOld() {
		// Reads only the top task. This is the only place currentActivityName is set, and it is
		// the only lookup used when androidLollipop is false, which is also the only case where
		// run() reads that name.
		ActivityManager.RunningTaskInfo topTaskInfo = mActManager.getRunningTasks(1).get(0);
		String topActivityPname = topTaskInfo.topActivity.getPackageName();
		currentActivityName = topActivityPname + "/" + topTaskInfo.topActivity.getClassName();
		return topActivityPname;
	}

	private String getActivePackages() {
		final ActivityManager activityManager = mActManager;
		List<String> processCompleteList = new ArrayList<String>();
		final List<ActivityManager.RunningAppProcessInfo> processList = activityManager
				.getRunningAppProcesses();

		// Returns the first package of the first process with importance 100
		// (IMPORTANCE_FOREGROUND). Packages sharing that process, and later foreground processes,
		// are ignored. Null if no process is in the foreground.
		for (final ActivityManager.RunningAppProcessInfo process : processList) {
			if (process.importance == 100) { // IMPORTANCE_FOREGROUND
				processCompleteList.addAll(Arrays.asList(process.pkgList));
				if (processCompleteList.size() > 0) {
					final String componentInfo = processCompleteList.get(0);
					return componentInfo;
				}
			}
		}
		return null;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private String getForegroundAppNew() {
		// We get usage stats for the last activity for each package
		UsageStatsManager usm = (UsageStatsManager) mContext
				.getSystemService(Context.USAGE_STATS_SERVICE);
		long time = System.currentTimeMillis();
		// We get usage stats since one minute before the thread started
		List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, appStartingTime,
				time);
		// A null result means no usage stats in the window, and isRunningMonitoredApp() treats
		// that as not in the foreground.
		if (appList != null) {
			SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
			for (UsageStats usageStats : appList) {
				// Keyed by last-used time, so lastKey() is the most recently used package. Two
				// entries with the same time keep only the one later in the list.
				mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
			}
			if (!mySortedMap.isEmpty()) {
				String packageLastUsed = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
				return packageLastUsed;
			}
		}
		return null;
	}

	private String getForegroundApp() {
		String foregroundApp = null;

		if (androidLollipop) {
			// Strictly greater: Lollipop itself uses the foreground process list, and only later
			// releases use usage stats.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
				foregroundApp = getForegroundAppNew();
			} else {
				foregroundApp = getActivePackages();
			}
		} else {
			foregroundApp = getForegroundAppOld();
		}
		return foregroundApp;
	}

	public void run() {
		this.setName("CheckForegroundAppThread");
		boolean isMonitoredAppForeground = false;
		boolean isRunning = true;

		// The usage stats window starts one minute before this thread runs, so an app last used in
		// that minute still counts.
		appStartingTime = System.currentTimeMillis() - 1000 * 60;

		// Wait until the monitored application comes to the foreground
		while (!isMonitoredAppForeground && isRunning) {
			String fore_app = getForegroundApp();
			if (isRunningMonitoredApp(fore_app)) {
				isMonitoredAppForeground = true;
			} else {
				try {
					synchronized (mWaitObject) {
						// Wakes after 500 ms or on notify. The running flag is read under the same
						// lock so a stop request is not missed.
						mWaitObject.wait(500);
						isRunning = mWaitObject.getRunningCond();
					}
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
		DataOutputStream dataOut = null;
		// Contains no slash, so it never equals a "package/class" activity name and the first name
		// is always sent.
		String java_pName = new String("Not Initialized");
		boolean pnameFail = false;
		// if we are not on lollipop then start sending the process names to
		// the daemon
		if (!androidLollipop && mSocket != null) {
			try {
				dataOut = new DataOutputStream(mSocket.getOutputStream());
			} catch (IOException e) {
				Log.e("LorveDex", "Exception trying to get Output Stream");
				pnameFail = true;
			}
		} else {
			pnameFail = true;
		}

		// This is where we run as long as we need to collect data.
		while (isRunning) {
			String fore_app = getForegroundApp();
			// If we are on < lollipop, send out the process name to daemon for
			// data collection
			if (!androidLollipop && !pnameFail && !currentActivityName.equals(java_pName)) {
				java_pName = currentActivityName;
				try {
					sendPname(dataOut, java_pName);
				} catch (IOException i) {
					Log.e("LorveDex", this.getName()
							+ " Exception trying to send Pname to daemon");
				}
			}

			// Check if monitored application is still running
			if (!enableUiAnalysis) {
				if (!isRunningMonitoredApp(fore_app)) {
					// Send signal to other threads
					synchronized (mStopRecordingWaitObject) {
						mStopRecordingWaitObject.setRunningCond(false);
						mStopRecordingWaitObject.notify();
					}

					mHandler.sendEmptyMessage(0);
					isRunning = false;
				} else {
					try {
						synchronized (mWaitObject) {
							mWaitObject.wait(500);
							isRunning = mWaitObject.getRunningCond();
						}
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			} else {

				try {
					synchronized (mWaitObject) {
						mWaitObject.wait(500);
						isRunning = mWaitObject.getRunningCond();
					}
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * send a message to the java Process Name Daemon with the package name for
	 * it.
	 * 
	 * @param dataOut
	 *            the stream to the daemon
	 * @param java_pName
	 *            the name to send
	 * @throws IOException
	 */
	private void sendPname(DataOutputStream dataOut, String java_pName) throws IOException {
		// Layout: int 4, int 0x00000400, the name length, then the name. writeBytes keeps only the
		// low byte of each char, so the length in chars equals the bytes written.
		dataOut.writeInt(4);
		dataOut.writeInt(0x00000400);
		dataOut.writeInt(java_pName.length());
		dataOut.writeBytes(java_pName);
	}

	/**
	 * Checks the currently running app against the one that is being tested and
	 * returns true if they are the same and false otherwise.
	 * 
	 * @param topActivityPname
	 *            the package name of the foreground app
	 */
	private boolean isRunningMonitoredApp(String topActivityPname) {

		if (topActivityPname == null)
			return false;

		if (topActivityPname.equals(mPackageName))
			return true;
		return false;
	}

	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}

	public void setStopRecordingWaitObject(WaitObject stopRecordingWaitObject) {
		this.mStopRecordingWaitObject = stopRecordingWaitObject;
	}
}
