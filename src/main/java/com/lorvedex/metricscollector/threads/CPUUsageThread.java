package com.lorvedex.metricscollector.threads;

import android.app.ActivityManager;

import com.lorvedex.metricscollector.interfaces.IMetricsWrittenListener;
import com.lorvedex.metricscollector.utils.GenUtils;
import com.lorvedex.metricscollector.utils.WaitObject;

import java.io.File;
import java.util.List;

public class CPUUsageThread extends Thread {
	private WaitObject mWaitObject;
	private ActivityManager mManager;
	private String mPackageName;
	private String mMetrPackageName;
	private File mBaseDir;
	private int mDaemonPid;
	private IMetricsWrittenListener mMetricsWrittenListener;
	private int mPid;
	private int metricsPid;

	public void setMetricsWrittenListener(IMetricsWrittenListener metricsWrittenListener)
	{
		this.mMetricsWrittenListener = metricsWrittenListener;
	}
	
	/**
	 * Polls the running processes until it has PIDs for the profiled app and for this app and the
	 * daemon PID is nonzero, then calls native topMain. If the running flag clears first, the
	 * listener is notified here instead.
	 */
	public void run() {

		mPid = 0;
		metricsPid = 0;

		int numCores = GenUtils.getNumCores();
		boolean running = true;
		boolean pidFound = false;

		while ((!pidFound) && (running)) {
			List<ActivityManager.RunningAppProcessInfo> runningList = mManager.getRunningAppProcesses();

			for (ActivityManager.RunningAppProcessInfo runningAppInfo : runningList) {
				// The match uses contains(), so any process name that includes the package also
				// matches, and the last match in the list wins.
				if (runningAppInfo.processName.contains(mPackageName)) {
					mPid = runningAppInfo.pid;
				}

				if (runningAppInfo.processName.contains(mMetrPackageName)) {
					metricsPid = runningAppInfo.pid;
				}

				// mDaemonPid only comes from setDaemonPid. If it is 0, this loop ends only when
				// the running flag clears.
				if ((mPid != 0) && (mDaemonPid != 0) && (metricsPid != 0)) {
					pidFound = true;
					break;
				}
			}

			synchronized (mWaitObject) {
				running = mWaitObject.getRunningCond();
			}
		}

		if (!pidFound || !running) {
			metricsWritten();
			return;
		}
		// The native side receives the PIDs in this order: profiled app, this app, then the
		// daemon.
		int pids[] = new int[3];
		pids[1] = metricsPid;
		pids[2] = mDaemonPid;
		pids[0] = mPid;
		String CPUFile = mBaseDir.getAbsolutePath() + File.separator + "CPUUsageMessage";
		String CPUCoreFile = mBaseDir.getAbsolutePath() + File.separator + "CPUCoresUsageMessage";
		topMain(numCores, pids, CPUFile, CPUCoreFile, 1);
	}

	private void metricsWritten() {
		mMetricsWrittenListener.metricsWritten();
	}

	public native void topMain(int numCores, int[] pids, String CPUFile, String CPUCoreFile, int delay);

	public native void stopMain();

	public void setWaitObject(WaitObject waitObject) {
		this.mWaitObject = waitObject;
	}

	public void setActivityManager(ActivityManager manager) {
		this.mManager = manager;
	}

	public void setProfiledPackageName(String pkgName) {
		this.mPackageName = pkgName;
	}

	public void setSelfPackageName(String pkgName) {
		this.mMetrPackageName = pkgName;
	}

	public void setBaseDir(File baseDir) {
		this.mBaseDir = baseDir;
	}

	public void setDaemonPid(int daemonPid) {
		this.mDaemonPid = daemonPid;
	}
}
