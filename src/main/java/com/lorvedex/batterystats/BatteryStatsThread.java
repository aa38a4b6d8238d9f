/*
 * Reads a process listing (ps.txt) and a battery-stats text dump (batstats.txt) from a data
 * directory. It writes a length-delimited BatStatsMessage protobuf to the file "BatStatsMessage"
 * in the same directory. run first checks that both inputs exist, then readPsFile fills the
 * uid-to-label and uid-to-package maps. parseBatStats then scans the dump line by line, using
 * boolean flags to track which section it is in, and fills the wake-time, interval, uid-stats and
 * power maps. Finally it resolves each power entry to a display name and emits those whose
 * percentage exceeds AppConstants.THRESHOLD. setDataDir must be called before the thread starts.
 */
package com.lorvedex.batterystats;

import com.lorvedex.errors.AppConstants;
import com.lorvedex.config.proto.BatStatsProto.AppStats;
import com.lorvedex.config.proto.BatStatsProto.BatStatsMessage;
import com.lorvedex.config.proto.BatStatsProto.ProcessStats;
import com.lorvedex.config.proto.BatStatsProto.UidEntry;
import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads battery stats from disk and writes them as a BatStatsMessage
 */

public class BatteryStatsThread extends Thread {

	/**
	 * Span of one stat in the history section; start and end are milliseconds parsed from the
	 * line's time token. A record closed with no matching start gets end 0 and a null value.
	 */
	class IntervalRecord {
		String value;
		Long start;
		Long end;

		public IntervalRecord(Long start, Long end) {
			this.start = start;
			this.end = end;
		}
	}

	/**
	 * One parsed row of the per-app mobile section; time is converted to milliseconds by
	 * parseDuration.
	 */
	class UidStats {
		float mmspp;
		long numPackets;
		int numTimesOn;
		long time;
	}

	/**
	 * Handles associating the PowerUsage with the UidStats for presentation
	 *
	 */
	class AppUsage {
		/**
		 * Null when the power entry's id has no row in the mobile section or that section was
		 * never seen.
		 */
		UidStats stats;
		PowerUsage power;
	}
	
	/** 
	 * POJO for display purpose
	 */
	class PowerUsage {
		/**
		 * Share of estimatedPowerUsed, times 100, for this power row.
		 */
		Float percentage;
		/**
		 * Text inside the first pair of parentheses on the power line, trimmed; stays null when
		 * the line has none.
		 */
		String compPow;
	}

	private String dataDir;
	/**
	 * Stat key to stat value to the start time of a still-open event, for the keys getValue gives
	 * a value to.
	 */
	Map<String, Map<String, Long>> wakeTimes;
	/**
	 * Stat key to start time for open events whose value is null.
	 */
	Map<String, Long> totalTimes;
	/**
	 * Closed intervals per stat key, appended in the order the end events appear.
	 */
	Map<String, List<IntervalRecord>> intervals;
	/**
	 * Group label per ps uid; once a uid has a label, later ps lines for it are skipped.
	 */
	Map<String, String> uidLabels = new HashMap<String, String>();
	/**
	 * First package name seen for each uid without a group label.
	 */
	Map<String, String> uidPackages = new HashMap<String, String>();
	/**
	 * Fixed display names for well-known numeric uids, filled in the constructor and checked
	 * before the ps-derived maps.
	 */
	Map<String, String> systemUidNames = new HashMap<String, String>();
	/**
	 * Created only when the per-app mobile header is seen, so it is null when the dump lacks that
	 * section.
	 */
	Map<String, UidStats> uidStats;

	/**
	 * Ctor
	 */
	public BatteryStatsThread() {
		systemUidNames.put("0", "ROOT");
		systemUidNames.put("1000", "ANDROID_SYSTEM");
		systemUidNames.put("1001", "PHONE");
		systemUidNames.put("1002", "BLUETOOTH");
		systemUidNames.put("1007", "LOG");
		systemUidNames.put("1010", "WIFI");
		systemUidNames.put("1013", "MEDIA");
		systemUidNames.put("1016", "VPN");
		systemUidNames.put("2000", "SHELL");
	}

	/**
	 * Setter
	 * @param dataDir
	 */
	public void setDataDir(String dataDir) {
		this.dataDir = dataDir;
	}

	@Override
	public void run() {
		// Both files are required; any exception from parsing is printed and the thread simply
		// ends.
		if (BatteryStatsThread.hasStatsFiles(dataDir)) {
			readPsFile();
			try {
				parseBatStats();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parse a duration such as +1d2h3m4s5ms
	 * @param s stringToParse
	 * @param durationPattern
	 * @return duration in millisecs
	 */
	long parseDuration(String s, Pattern durationPattern) {
		// The whole string must match, and durationPattern requires a leading '+', so "0" or other
		// unmatched text yields 0. Example: "+1h2m3s4ms" gives 3600000 + 120000 + 3000 + 4 =
		// 3723004.
		Matcher duration = durationPattern.matcher(s);
		long t = 0;
		if (duration.matches()) {
			if (duration.group("days") != null) {
				// The 60L literal makes this product long rather than int.
				t += Integer.parseInt(duration.group("days")) * 60L * 60 * 24 * 1000;
			}
			if (duration.group("hours") != null) {
				t += Integer.parseInt(duration.group("hours")) * 60 * 60 * 1000;
			}
			if (duration.group("mins") != null) {
				t += Integer.parseInt(duration.group("mins")) * 60 * 1000;
			}
			if (duration.group("secs") != null) {
				t += Integer.parseInt(duration.group("secs")) * 1000;
			}
			if (duration.group("msecs") != null) {
				t += Integer.parseInt(duration.group("msecs"));
			}
		}
		return t;
	}

	/**
	 * First number in a string
	 * @param s
	 * @return the number, or -1 if there is none
	 */
	int firstNumber(String s) {
		// Only runs of digits count, so "12.5" yields 12. Example: "Capacity: 3000, drain: 250"
		// gives 3000.
		Pattern number = Pattern.compile("(\\d+)");
		Matcher m = number.matcher(s);
		if (m.find()) {
			return Integer.parseInt(m.group());
		}
		return -1;
	}

	/**
	 * Second number in a string
	 * @param s
	 * @return the number, or -1 if there is no number at all
	 */
	int secondNumber(String s) {
		// Once a first number is found, the second find is expected to succeed. Example:
		// "Capacity: 3000, drain: 250" gives 250.
		Pattern number = Pattern.compile("(\\d+)");
		Matcher m = number.matcher(s);
		int n = -1;
		if (m.find()) {
			m.group();
			m.find();
			n = Integer.parseInt(m.group());
		}
		return n;
	}

	/**
	 * Parse the reset time from usage stats
	 * @param s
	 * @return The time, in milliecs
	 */
	long parseResetTime(String s) {
		// Takes the text after the marker and parses it in the default time zone; a parse failure
		// is printed and yields 0.
		String dateStr = s.split("RESET:TIME: ")[1];

		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		Date d = null;
		try {
			d = fmt.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (d != null) {
			return d.getTime();
		}
		return 0;

	}

	/**
	 * Get key part of a key-value pair
	 * @param s
	 * @return
	 */
	String getKey(String s) {
		// Drops one leading sign, then keeps the text before the first '='. Example: "-job=x"
		// gives "job".
		if (!s.startsWith("+") && !s.startsWith("-")) {
		} else {
			s = s.substring(1, s.length());
		}

		return s.split("=")[0];
	}

	/**
	 * Get the value of a key-value pair
	 * @param s
	 * @param key
	 * @return The value (as string, otherwise null)
	 */
	String getValue(String s, String key) {
		// Only these five keys carry a value. Every other key returns null, which sends it to
		// totalTimes instead of wakeTimes.
		String[] validKeys = { "wake_lock_in", "sync", "top", "job", "conn" };
		if (Arrays.asList(validKeys).contains(key)) {
			s = s.split("=")[1];
		} else {
			s = null;
		}
		return s;

	}

	/**
	 * Test for an "unsigned" entry
	 * @param s
	 * @return true if there are no + or - mods to the name
	 */
	boolean isUnsigned(String s) {
		if (!s.startsWith("+") && !s.startsWith("-")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Test for known stat
	 * @param s
	 * @return
	 */
	boolean isKnownStat(String s) {
		// Used only for unsigned entries on a time-0 history line, which are then treated as
		// started.
		String[] knownStatsArray = { "plugged", "running", "wake_lock", "gps",
				"sensor", "phone_in_call", "mobile_radio", "phone_scanning",
				"proc", "fg", "top", "sync", "wifi", "wifi_full_lock",
				"wifi_scan", "wifi_multicast", "wifi_running", "conn",
				"bluetooth", "audio", "video", "wake_lock_in", "job",
				"device_idle", "wifi_radio" };
		return Arrays.asList(knownStatsArray).contains(s);
	}

	/**
	 * Is it a stat to do with processing
	 * @param s
	 * @return
	 */
	boolean isProcStat(String s) {
		return s.startsWith("+proc");
	}

	/**
	 * Is this a stat to interest us about hardware
	 * @param s
	 * @return
	 */
	boolean isHardwareStat(String s) {
		// Keys listed here are skipped entirely in the history section.
		String[] knownHarwareArray = { "temp", "volt", "brightness", "sensor",
				"proc" };
		return Arrays.asList(knownHarwareArray).contains(s);

	}

	/**
	 * Is a stat additive
	 * @param s
	 * @return
	 */
	boolean isAdditive(String s) {
		return s.startsWith("+");

	}

	/**
	 * Add key-value pair with the durationValue provided
	 * @param key
	 * @param value
	 * @param durationValue
	 */
	void recordTime(String key, String value, long durationValue) {
		// A later start for the same key and value overwrites the earlier one, so only the latest
		// start is paired with the next end.
		if (value == null) {
			totalTimes.put(key, durationValue);
		} else {
			Map<String, Long> timeMap = wakeTimes.get(key);
			if (wakeTimes.get(key) == null) {
				timeMap = new HashMap<String, Long>();
				wakeTimes.put(key, timeMap);
			}
			timeMap.put(value, durationValue);
		}
	}

	/**
	 * Remove a time
	 * @param key
	 * @param value
	 * @return the previous value
	 */
	Long removeTime(String key, String value) {
		// Returns the start time of the matching open event, or null when none was recorded.
		if (value == null) {
			return totalTimes.remove(key);
		} else {
			Map<String, Long> timeMap = wakeTimes.get(key);
			if (timeMap != null) {
				return timeMap.remove(value);
			} else {
				return null;
			}
		}
	}

	/**
	 * Is this a google package?
	 * @param s testString
	 * @return true if it is
	 */
	boolean isGoogleService(String s) {
		// readPsFile uses this and the next two checks to give many uids one shared label.
		String[] googlePackages = { "com.google.android.apps.gtalkservice",
				"com.google.android.backuptransport",
				"com.google.android.gms",
				"com.google.android.gms.car.userfeedback",
				"com.google.android.googleapps",
				"com.google.android.gsf",
				"com.google.android.gsf.login",
				"com.google.android.gsf.notouch",
				"com.google.android.providers.gmail",
				"com.google.android.sss.authbridge",
				"com.google.android.syncadapters.contacts",
				"com.google.gch.gateway",
				"com.google.process.gapps",
				"com.google.android.gms:car",
				"com.google.android.gms.persistent" };
		return Arrays.asList(googlePackages).contains(s);
	}

	/**
	 * Is a test string a media package
	 * @param s
	 * @return
	 */
	boolean isMediaPackage(String s) {
		String[] mediaPackages = { "com.android.gallery",
				"com.android.providers.downloads",
				"com.android.providers.downloads.ui",
				"com.android.providers.drm", "com.android.providers.media" };
		return Arrays.asList(mediaPackages).contains(s);
	}

	/**
	 * Is a package a system UI
	 * @param s
	 * @return
	 */
	boolean isSystemUiPackage(String s) {
		String[] systemUIPackages = { "com.android.keyguard",
				"com.android.systemui" };
		return Arrays.asList(systemUIPackages).contains(s);
	}

	/**
	 * Read the ps file from disk. populates  uidLabels and uidPackages
	 */
	private void readPsFile() {
		try {

			// Only lines starting with "u0_" count. The uid is the first column with underscores
			// removed ("u0_a12" becomes "u0a12"), and the package is the last column.
			File ps = new File(dataDir, "ps.txt");
			BufferedReader psReader = null;
			psReader = new BufferedReader(new FileReader(ps));
			String psLine = null;
			while ((psLine = psReader.readLine()) != null) {
				if (psLine.startsWith("u0_")) {
					String[] values = psLine.trim().split("\\s+");
					int len = values.length;
					String uid = values[0].replace("_", "");
					String pack = values[len - 1];
					if (uidLabels.get(uid) != null) {
						continue;
					}
					if (isGoogleService(pack)) {
						uidLabels.put(uid, "GOOGLE SERVICES");
					} else if (isMediaPackage(pack)) {
						uidLabels.put(uid, "MEDIA");
					} else if (isSystemUiPackage(pack)) {
						uidLabels.put(uid, "SYSTEM UI");
					} else if (uidPackages.get(uid) == null) {
						uidPackages.put(uid, pack);
					}
				}
			}
			psReader.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read batstats.txt file into AppUsage for reporting and write the
	 * result to the BatStatsMessage file.
	 * @throws IOException
	 */
	private void parseBatStats() throws IOException {
		// wakeTimes, totalTimes and intervals are recreated here before the scan, so recordTime
		// and removeTime only work after this point.
		File f = new File(dataDir, "batstats.txt");
		Map<Integer, Long> pids = new HashMap<Integer, Long>();

		Map<String, PowerUsage> powerUsages = new LinkedHashMap<String, PowerUsage>();

		wakeTimes = new HashMap<String, Map<String, Long>>();
		totalTimes = new HashMap<String, Long>();
		intervals = new HashMap<String, List<IntervalRecord>>();

		BufferedReader reader = new BufferedReader(new FileReader(f));
		String s;
		// These stay -1 unless an "Estimated power use" header is seen.
		int estimatedPowerUsed = -1, subtotalPowerUsed = -1;
		boolean waking = false, inPidStats = false, seenMobile = false, seenMobileHeader = false;
		boolean seenPower = false, finishedPower = false;

		Pattern durationPattern = Pattern
				.compile("\\+((?<days>\\d+)d\\s*)?((?<hours>\\d+)h\\s*)?((?<mins>\\d+)m\\s*)?((?<secs>\\d+)s\\s*)?((?<msecs>\\d+)ms)?$");
		// The two uid patterns differ only in mmspp being an integer or a decimal, so a line
		// matches at most one of them.
		Pattern uidPattern = Pattern
				.compile("Uid (?<uid>.*):\\s+(?<mmspp>\\d+)\\s+\\((?<numpackets>\\d+)\\s+packets\\s+over\\s+(?<time>.*)\\)\\s+(?<numTimesOn>\\d+)x");
		Pattern uidPatternFp = Pattern
				.compile("Uid (?<uid>.*):\\s+(?<mmspp>\\d+\\.\\d+)\\s+\\((?<numpackets>\\d+)\\s+packets\\s+over\\s+(?<time>.*)\\)\\s+(?<numTimesOn>\\d+)x");
		// The lazy quantifier captures only the first parenthesised group on the line.
		Pattern compPowerExtractor = Pattern.compile("\\((?<compPow>.+?)\\)");

		try {
		while ((s = reader.readLine()) != null) {

			// The reset marker starts the history section; the parsed reset time itself is
			// discarded.
			if (s.contains("RESET:TIME")) {
				parseResetTime(s.trim());
				waking = true;
				continue;

			}

			// Lines containing these markers skip both history parsing and the section checks
			// below.
			if (s.contains("Details:") || s.contains("/proc/stat")) {
			} else {
				if (waking) {
					// A history line carries its time in token 0 and events from token 3 on. Lines
					// with two or three tokens are skipped, and a blank line, which splits to one
					// token, ends the history section.
					String split[] = s.trim().split("\\s+");
					if (split.length < 4) {
						if (split.length == 1) {
							waking = false;
						}
						continue;
					}
					long duration = parseDuration(split[0], durationPattern);
					String wakeValues[] = Arrays.copyOfRange(split,
							3, split.length);
					for (String wakeValue : wakeValues) {
						String key = getKey(wakeValue);
						String value = getValue(wakeValue, key);

						// Unsigned known stats at time 0 are the initial
						// state, so treat them as started
						if (split[0].equals("0") && isUnsigned(wakeValue)) {
							if (isKnownStat(key)) {
								wakeValue = "+" + wakeValue;
							}
						}

						if (isProcStat(wakeValue) || isHardwareStat(key)) {
							continue;
						}

						// A '+' event records a start. Any other event closes: it removes the
						// stored start and appends an interval. Example: +top at "+1m" and -top at
						// "+2m" give the interval 60000 to 120000.
						if (isAdditive(wakeValue)) {
							recordTime(key, value, duration);
						} else {
							Long lastTime = removeTime(key, value);
							List<IntervalRecord> ints = intervals.get(key);
							if (ints == null) {
								ints = new ArrayList<IntervalRecord>();
								intervals.put(key, ints);
							}
							IntervalRecord newInt;
							// With no recorded start, the record runs from this time to 0 and has
							// no value, so the name mapping below ignores it.
							if (lastTime == null) {
								newInt = new IntervalRecord(
										Long.valueOf(duration),
										Long.valueOf(0L));
							} else {
								newInt = new IntervalRecord(lastTime,
										duration);
								newInt.value = value;
							}
							ints.add(newInt);
						}
					}
				} 
				// Section headers are tested on every line, history lines included.
				if (s.contains("Per-PID Stats")) {
					inPidStats = true;
				} else if (s.contains("Per-app mobile ms") && !seenMobile) {
					uidStats = new HashMap<String, UidStats>();
					seenMobileHeader = true;
				} else if (s.contains("Estimated power use") && !finishedPower) {
					// The figures sit on the line after the header, which is read directly here.
					// Its first number becomes the estimate and its second the subtotal.
					String line = reader.readLine();
					estimatedPowerUsed = firstNumber(line.trim());
					subtotalPowerUsed = secondNumber(line.trim());
					seenPower = true;
				} else {

					// Per-PID rows hold the pid in token 1 and a duration in token 4. Durations
					// are summed per pid, and a single-token line ends the section.
					if (inPidStats) {
						String[] split = s.trim().split("\\s+");
						if (split.length == 1) {
							inPidStats = false;
						} else {
							long wakeTime = parseDuration(split[4],
									durationPattern);
							Long lastWakeTime = null;
							// A zero duration never adds to the running total; it replaces the
							// stored value.
							if (wakeTime > 0) {
								lastWakeTime = pids.get(Integer
										.parseInt(split[1]));
							}
							if (lastWakeTime != null) {
								pids.put(Integer.parseInt(split[1]),
										Long.valueOf(wakeTime + lastWakeTime));
							} else {
								pids.put(Integer.parseInt(split[1]),
										Long.valueOf(wakeTime));
							}
						}
					}
					// Mobile rows run until a single-token line; only the first such section is
					// read.
					if (seenMobileHeader && seenMobile == false) {
						String[] split = s.trim().split("\\s+");
						if (split.length == 1) {
							seenMobile = true;
							seenMobileHeader = false;
						} else {
							Matcher m = uidPattern
									.matcher(s.trim());

							Matcher m2 = uidPatternFp
									.matcher(s.trim());

							if (m.matches()) {
								storeUidStats(durationPattern, m);
							}
							if (m2.matches()) {
								storeUidStats(durationPattern, m2);
							}
						}
					}
					// Power rows run until a single-token line. Rows whose first token contains
					// "uid" take their id from token 1 before ':' and their amount from token 2.
					// Example: "Uid u0a12: 30 ..." with an estimate of 3000 gives id "u0a12" and
					// 1.0 percent.
					if (seenPower == true && finishedPower == false) {
						String[] split = s.trim().split("\\s+");
						if (split.length == 1) {
							finishedPower = true;
							seenPower = false;
						} else {
							Pattern number = compPowerExtractor;
							Matcher m = number.matcher(s.trim());
							PowerUsage p = new PowerUsage();
							if (m.find()) {
								p.compPow = m.group("compPow").trim();
							}

							if (split[0].toLowerCase().contains("uid")) {
								Float powerEntry = Float.parseFloat(split[2]
										.trim().split("\\s+")[0]);
								String id = split[1].split(":")[0];
								float percentageOfTotalDrain = powerEntry
										.floatValue()
										/ estimatedPowerUsed * 100.0F;
								p.percentage = Float.valueOf(percentageOfTotalDrain);
								// A repeated id replaces the value but keeps its first insertion
								// position in the LinkedHashMap.
								powerUsages.put(id, p);
							} else {

								// Other rows are keyed by the text before the first ':'. A comma
								// decimal such as "12,5" is read with the French locale as 12.5.
								String[] sp = s.trim().split(":");
								String powerStr = sp[1].trim().split("\\s+")[0];
								NumberFormat nf;
								if (powerStr.contains(",")) {
									nf = NumberFormat.getInstance(Locale.FRENCH);
								} else {
									nf = NumberFormat.getInstance(Locale.US);
								}
								try {
									float powerValue = (float) nf.parse(powerStr).doubleValue();
									String key = sp[0];
									float percentage = powerValue / estimatedPowerUsed * 100.0F;
									p.percentage = Float.valueOf(percentage);
									powerUsages.put(key, p);
								} catch (ParseException e) {
									e.printStackTrace();
								}

							}
						}
					}
				}
			}
		}
		} finally {
			reader.close();
		}
		List<IntervalRecord> recents;
		// Top values are expected in the form uid:..."name"...; splitting on ':' and then '"' maps
		// the uid to the quoted name.
		recents = intervals.get("top");
		Map<String, AppUsage> alUsageMap = new LinkedHashMap<String, AppUsage>();

		Map<String, String> uidToName = new HashMap<String, String>();
		if (recents != null) {

			for (IntervalRecord recent : recents) {
				if (recent.value == null) {
					continue;
				}
				String[] bits = recent.value.split(":");
				String[] moreBits = bits[1].split("\"");
				uidToName.put(bits[0], moreBits[1]);
			}
		}
		Map<String, Long> topEntries = wakeTimes.get("top");
		if (topEntries != null) {
			for (String keyName : topEntries.keySet()) {
				String[] bits = keyName.split(":");
				String[] moreBits = bits[1].split("\"");
				uidToName.put(bits[0], moreBits[1]);
			}
		}

		// Names are chosen in this order: top name, system uid name, ps label, ps package, then
		// the raw id. Ids that resolve to the same name overwrite each other.
		for (String check : powerUsages.keySet()) {
			AppUsage au = new AppUsage();
			au.power = powerUsages.get(check);

			if (uidStats != null) {
				au.stats = uidStats.get(check);
			}
			String topCheck = uidToName.get(check);
			if (topCheck != null) {

				alUsageMap.put(topCheck, au);
			} else if (systemUidNames.get(check) != null) {
				alUsageMap.put(systemUidNames.get(check), au);
			} else {
				if (uidLabels.get(check) != null) {
					alUsageMap.put(uidLabels.get(check), au);
				} else if (uidPackages.get(check) != null) {
					alUsageMap.put(uidPackages.get(check), au);
				} else {
					alUsageMap.put(check, au);
				}
			}
		}

		Iterator<?> iter = alUsageMap.entrySet().iterator();

		// For building protobuf message
		BatStatsMessage.Builder bsBuilder = BatStatsMessage.newBuilder();
		bsBuilder.setEstimatedPowerUsed(estimatedPowerUsed);
		bsBuilder.setSubtotalPowerUsed(subtotalPowerUsed);

		while (iter.hasNext()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();

			AppUsage au = (AppUsage) entry.getValue();
			String label = (String) entry.getKey();
			// Entries at or below the threshold are dropped. AppStats is attached only when mobile
			// stats exist for the id.
			if (au.power.percentage.floatValue() > AppConstants.THRESHOLD) {
				ProcessStats.Builder psb = ProcessStats.newBuilder();
				psb.setPercentage(au.power.percentage.floatValue());
				if (au.power.compPow != null) {
					psb.setCompPow(au.power.compPow);
				}
				ProcessStats pb = psb.build();

				AppStats ab = null;
				if (au.stats != null) {
					UidStats stats = au.stats;
					ab = AppStats.newBuilder().setNumTimesOn(stats.numTimesOn).setTime(stats.time)
							.setMmspp(stats.mmspp).setNumPackets(stats.numPackets).build();
				}

				UidEntry.Builder ueb = UidEntry.newBuilder();
				if (ab != null) {
					ueb.setAppStats(ab);
				}

				ueb.setName(label);
				ueb.setProcessStats(pb);
				bsBuilder.addUidEntry(ueb.build());
			}
		}
		try {
			BatStatsMessage bsm = bsBuilder.build();
			File bsmFile = new File(dataDir, "BatStatsMessage");
			DataOutputStream out = new DataOutputStream(
					new FileOutputStream(bsmFile));
			// writeDelimitedTo writes a varint length prefix before the message, so readers must
			// use parseDelimitedFrom. An existing file is overwritten.
			bsm.writeDelimitedTo(out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void storeUidStats(Pattern durationPattern, Matcher m) {
		String uid = m.group("uid");
		float mmspp = Float.parseFloat(m.group("mmspp"));
		int packets = Integer.parseInt(m.group("numpackets"));
		String time = m.group("time");
		int numTimesOn = Integer.parseInt(m.group("numTimesOn"));
		// The captured time has no '+', so one is prepended to satisfy durationPattern.
		long durationInMs = parseDuration((new StringBuilder()).append("+")
				.append(time).toString(), durationPattern);
		UidStats us = new UidStats();
		us.time = durationInMs;
		us.numPackets = packets;
		us.numTimesOn = numTimesOn;
		us.mmspp = mmspp;
		// Keyed by the raw uid text, so it pairs with a power entry only when both use the same id
		// form.
		uidStats.put(uid, us);
	}

	/**
	 * Do your files from the last battery measurement exist yet?
	 * @param dir
	 * @return
	 */
	public static final boolean hasStatsFiles(String dir) {
		// Both files must exist; whether they can be read is checked only later, when they are
		// opened.
		String batStatsPath = dir + "/batstats.txt";
		String psPath = dir + "/ps.txt";

		File batStats = new File(batStatsPath);
		File ps = new File(psPath);
		boolean batExist = batStats.exists();
		boolean psExist = ps.exists();
		if (batExist && psExist) {
			return true;
		} else {
			return false;
		}
	}
}
