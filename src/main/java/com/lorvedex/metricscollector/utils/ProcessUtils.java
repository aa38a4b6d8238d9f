package com.lorvedex.metricscollector.utils;

import android.app.ActivityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class ProcessUtils {

	private static final String HELPER_DAEMON = "gbhelperdaemon";

	/**
	 * Pid of the running helper daemon, found by its command line under /proc, or 0 when it is
	 * not running.
	 */
	public static int helperDaemonRunning() {
		File[] procs = new File("/proc").listFiles();
		if (procs == null) {
			return 0;
		}
		for (File proc : procs) {
			String name = proc.getName();
			if (!name.matches("[0-9]+")) {
				continue;
			}
			String cmdline = readCmdline(new File(proc, "cmdline"));
			if (cmdline != null && cmdline.toLowerCase().contains(HELPER_DAEMON)) {
				return Integer.parseInt(name);
			}
		}
		return 0;
	}

	private static String readCmdline(File file) {
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[4096];
			int n = in.read(buf);
			return n <= 0 ? null : new String(buf, 0, n, "UTF-8").replace('\0', ' ');
		} catch (IOException e) {
			return null;
		}
	}

	/** Pid of the process named after the package, or 0 when it is not running. */
	public static int findPid(ActivityManager manager, String packageName) {
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.processName.equals(packageName)) {
					return process.pid;
				}
			}
		}
		return 0;
	}

	public static boolean fileExists(File file) {
		return file.exists();
	}
}
