/*
 * Stand-in for the native cpustats library behind com.lorvedex.metricscollector.jni.CpuStats (SWIG
 * style static calls). Plain Java with the members the app calls. It reads this machine's
 * /proc/stat, /proc/<pid>/stat, /proc/<pid>/task/<tid>/stat and the cpufreq files under
 * /sys/devices/system/cpu (time_in_state, scaling_cur_freq) where they exist. With use_gb_daemon
 * the proc files, and with use_gb_daemon_cpu_freq the cpufreq files, are read through the helper
 * daemon's CPU channel (DaemonInterface.connectCpuSocketDaemon); the *_nougat readers always go
 * there. read_* fill the current sample, the getters compare it with the previous one, and
 * swap_buffers makes the current sample the previous one.
 */
package com.lorvedex.metricscollector.jni;

import com.lorvedex.metricscollector.utils.CpuStatsException;
import com.lorvedex.metricscollector.utils.ProcessNotFoundException;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CpuStats {

	private static final String CPU_DIR = "/sys/devices/system/cpu/cpu";

	private static int numCores;
	private static long maxFreqSum;
	private static int[] pids = new int[0];
	private static boolean daemonProc, daemonFreq;

	// [0] the "cpu" line, [1 + n] core n. Previous and current samples.
	private static long[] prevTotal, curTotal, prevIdle, curIdle;
	private static boolean[] online = new boolean[0];
	private static long[] prevPid, curPid;
	private static Map<Integer, Long> prevThreads = new HashMap<>();
	private static ThreadInfo threads;
	private static Map<Integer, Map<Long, Long>> prevTimeInState = new HashMap<>();
	private static float[] avgFreq = new float[0];

	private static boolean logOn;
	private static String logPath;

	public static synchronized void init(int cores, long freqSum, int[] pidList, int count) {
		numCores = cores;
		maxFreqSum = freqSum;
		pids = java.util.Arrays.copyOf(pidList, count);
		prevTotal = new long[cores + 1];
		prevIdle = new long[cores + 1];
		curTotal = new long[cores + 1];
		curIdle = new long[cores + 1];
		online = new boolean[cores];
		prevPid = new long[count];
		curPid = new long[count];
		prevThreads = new HashMap<>();
		prevTimeInState = new HashMap<>();
		avgFreq = new float[cores];
		threads = null;
		// The first sample is the base the first getters compare against.
		read_stats();
		for (int i = 0; i < count; i++) curPid[i] = pidJiffies(pids[i], daemonProc);
		swap_buffers();
		log("init cores " + cores + ", max freq sum " + freqSum + ", pids " + java.util.Arrays.toString(pids));
	}

	public static synchronized void destroy() {
		pids = new int[0];
		threads = null;
		prevThreads = new HashMap<>();
	}

	public static synchronized void swap_buffers() {
		long[] t = prevTotal; prevTotal = curTotal; curTotal = t;
		t = prevIdle; prevIdle = curIdle; curIdle = t;
		t = prevPid; prevPid = curPid; curPid = t;
		System.arraycopy(prevTotal, 0, curTotal, 0, curTotal.length);
		System.arraycopy(prevIdle, 0, curIdle, 0, curIdle.length);
		System.arraycopy(prevPid, 0, curPid, 0, curPid.length);
	}

	// ------------------------------------------------------------ readers

	public static synchronized void read_stats() {
		String stat = read("/proc/stat", daemonProc);
		if (stat == null) throw new CpuStatsException("/proc/stat is not readable");
		java.util.Arrays.fill(online, false);
		for (String line : stat.split("\n")) {
			if (!line.startsWith("cpu")) continue;
			String[] f = line.trim().split("\\s+");
			int slot = f[0].equals("cpu") ? 0 : Integer.parseInt(f[0].substring(3)) + 1;
			if (slot > numCores) continue;
			long total = 0;
			// user nice system idle iowait irq softirq steal (guest time is already in user).
			for (int i = 1; i < Math.min(f.length, 9); i++) total += Long.parseLong(f[i]);
			curTotal[slot] = total;
			curIdle[slot] = Long.parseLong(f[4]) + (f.length > 5 ? Long.parseLong(f[5]) : 0);
			if (slot > 0) online[slot - 1] = true;
		}
	}

	public static synchronized void read_stats_pid(int index) {
		curPid[index] = pidJiffies(pids[index], daemonProc);
	}

	public static synchronized void read_stats_pid_nougat(int index) {
		curPid[index] = pidJiffies(pids[index], true);
	}

	public static synchronized void read_threads_stats_pid(int index) {
		readThreads(pids[index], daemonProc);
	}

	public static synchronized void read_threads_stats_pid_nougat(int index) {
		readThreads(pids[index], true);
	}

	/** Average frequency of each core over the last period, from the time_in_state tables. */
	public static synchronized void read_all_freq_stats() {
		for (int core = 0; core < numCores; core++) {
			String table = read(CPU_DIR + core + "/cpufreq/stats/time_in_state", daemonFreq);
			if (table == null) {
				avgFreq[core] = 0;
				continue;
			}
			Map<Long, Long> now = new HashMap<>();
			for (String line : table.split("\n")) {
				String[] f = line.trim().split("\\s+");
				if (f.length == 2) now.put(Long.parseLong(f[0]), Long.parseLong(f[1]));
			}
			Map<Long, Long> before = prevTimeInState.get(core);
			double weighted = 0, time = 0;
			for (Map.Entry<Long, Long> e : now.entrySet()) {
				long d = e.getValue() - (before == null ? 0 : before.getOrDefault(e.getKey(), 0L));
				weighted += (double) e.getKey() * d;
				time += d;
			}
			prevTimeInState.put(core, now);
			avgFreq[core] = time > 0 ? (float) (weighted / time) : 0;
		}
	}

	/** The current frequency of each core, where time_in_state is missing. */
	public static synchronized void read_alternate_freq_stats() {
		for (int core = 0; core < numCores; core++) {
			String v = read(CPU_DIR + core + "/cpufreq/scaling_cur_freq", daemonFreq);
			avgFreq[core] = v == null ? 0 : Float.parseFloat(v.trim());
		}
	}

	// ------------------------------------------------------------ availability and switches

	public static synchronized int is_time_in_state_available() {
		return read(CPU_DIR + "0/cpufreq/stats/time_in_state", daemonFreq) != null ? 1 : 0;
	}

	public static synchronized int is_scaling_cur_freq_available(int cores) {
		for (int core = 0; core < cores; core++) {
			if (read(CPU_DIR + core + "/cpufreq/scaling_cur_freq", daemonFreq) == null) return 0;
		}
		return 1;
	}

	public static synchronized void use_gb_daemon(int on) {
		daemonProc = on != 0;
	}

	public static synchronized void use_gb_daemon_cpu_freq(int on) {
		daemonFreq = on != 0;
	}

	// ------------------------------------------------------------ getters

	public static synchronized ThreadInfo get_threads(int index) {
		return threads;
	}

	public static ThreadInfo threads_getitem(ThreadInfo list, int i) {
		return list == null || i < 0 || i >= list.items.length ? null : list.items[i];
	}

	public static synchronized long get_pid_delta_time(int index) {
		return curPid[index] - prevPid[index];
	}

	/** Share (percent) of all CPU time that the process used. */
	public static synchronized float get_cpu_pid_load(int index) {
		long total = curTotal[0] - prevTotal[0];
		return total > 0 ? 100f * (curPid[index] - prevPid[index]) / total : 0;
	}

	/** The load scaled by how fast the cores ran against their maximum frequencies. */
	public static synchronized float get_cpu_pid_utilization(int index) {
		return get_cpu_pid_load(index) * freqRatio();
	}

	public static synchronized float get_total_sys_load() {
		long total = curTotal[0] - prevTotal[0];
		return total > 0 ? 100f * (total - (curIdle[0] - prevIdle[0])) / total : 0;
	}

	public static synchronized float get_cpu_sys_utilization() {
		return get_total_sys_load() * freqRatio();
	}

	public static synchronized float get_avg_cpu_freq(int core) {
		return avgFreq[core];
	}

	public static synchronized boolean get_cpu_online(int core) {
		return online[core];
	}

	// ------------------------------------------------------------ debug log

	public static synchronized void initial_debug_log() {
		logOn = false;
		logPath = null;
	}

	public static synchronized void set_log_on_off(int on) {
		logOn = on != 0;
	}

	public static synchronized void set_path_and_filename(String path) {
		logPath = path;
	}

	// ------------------------------------------------------------ helpers

	private static float freqRatio() {
		if (maxFreqSum <= 0) return 1f;
		double sum = 0;
		for (int core = 0; core < numCores; core++) if (online[core]) sum += avgFreq[core];
		return sum > 0 ? (float) (sum / maxFreqSum) : 1f;
	}

	/** utime + stime of a process, from field 14 and 15 of its stat line. */
	private static long pidJiffies(int pid, boolean throughDaemon) {
		String stat = read("/proc/" + pid + "/stat", throughDaemon);
		if (stat == null) throw new ProcessNotFoundException("process " + pid + " not found");
		return jiffies(stat);
	}

	private static long jiffies(String stat) {
		// The name in parentheses may hold spaces, so the fields are counted after its ')'.
		String[] f = stat.substring(stat.lastIndexOf(')') + 2).trim().split("\\s+");
		return Long.parseLong(f[11]) + Long.parseLong(f[12]);
	}

	private static void readThreads(int pid, boolean throughDaemon) {
		String dir = "/proc/" + pid + "/task";
		String[] tids = throughDaemon ? DaemonInterface.listThroughCpuSocket(dir) : new java.io.File(dir).list();
		if (tids == null) throw new ProcessNotFoundException("process " + pid + " not found");
		Map<Integer, Long> now = new HashMap<>();
		List<ThreadInfo> list = new ArrayList<>();
		for (String tid : tids) {
			String stat = read(dir + "/" + tid + "/stat", throughDaemon);
			if (stat == null) continue;
			int id = Integer.parseInt(tid);
			long j = jiffies(stat);
			now.put(id, j);
			String name = stat.substring(stat.indexOf('(') + 1, stat.lastIndexOf(')'));
			list.add(new ThreadInfo(name, j - prevThreads.getOrDefault(id, 0L), null));
		}
		prevThreads = now;
		list.sort((a, b) -> Long.compare(b.getDelta(), a.getDelta()));
		threads = new ThreadInfo(null, 0, list.toArray(new ThreadInfo[0]));
		log("threads of " + pid + ": " + list.size());
	}

	private static String read(String path, boolean throughDaemon) {
		byte[] b;
		if (throughDaemon) {
			b = DaemonInterface.readFileThroughCpuSocket(path);
		} else {
			try (InputStream in = Files.newInputStream(Paths.get(path))) {
				b = in.readAllBytes();
			} catch (IOException | SecurityException e) {
				b = null;
			}
		}
		return b == null ? null : new String(b, StandardCharsets.US_ASCII);
	}

	private static void log(String msg) {
		if (!logOn || logPath == null) return;
		try (FileWriter w = new FileWriter(logPath, true)) {
			w.write(new Date() + " cpustats: " + msg + "\n");
		} catch (IOException ignored) {
		}
	}
}
