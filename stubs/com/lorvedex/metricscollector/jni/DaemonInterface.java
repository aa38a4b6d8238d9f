/*
 * Stand-in for the native library behind com.lorvedex.metricscollector.jni.DaemonInterface (static
 * JNI calls that reach the root helper daemon). Plain Java with the members the app calls: it opens
 * the daemon's channels on the local host (connectDaemon, 16121; connectCpuSocketDaemon, 16125) and
 * asks the daemon (the helper-daemon stand-in, gbhelperdaemon.HelperDaemon) for files, folder
 * listings, command output and per-uid network bytes. Without a channel the calls return null.
 * The request format is the one that stand-in serves: int op, int length, argument bytes[, int
 * flags]; the reply is int length (-1 = nothing) and that many bytes.
 */
package com.lorvedex.metricscollector.jni;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class DaemonInterface {

	private static final int OP_READ_FILE = 1, OP_LIST = 2, OP_COMMAND = 3, OP_NET_UID = 4;
	private static final int LIST_DIRS_ONLY = 1, LIST_FULL_PATHS = 2;

	private static final Object mutex = new Object();
	private static Channel main;
	private static Channel cpu;

	public static void connectDaemon(int port) {
		synchronized (mutex) {
			close(main);
			main = Channel.open(port);
		}
	}

	public static void stopThread() {
		synchronized (mutex) {
			close(main);
			main = null;
		}
	}

	public static void connectCpuSocketDaemon(int port) {
		synchronized (mutex) {
			close(cpu);
			cpu = Channel.open(port);
		}
	}

	public static void stopCpuSocketThread() {
		synchronized (mutex) {
			close(cpu);
			cpu = null;
		}
	}

	/** Entry names of a folder (directories only when onlyDirs), or null. */
	public static String[] getListOfFilesMutexed(String path, boolean onlyDirs, boolean fullPaths) {
		byte[] r = ask(false, OP_LIST, path, (onlyDirs ? LIST_DIRS_ONLY : 0) | (fullPaths ? LIST_FULL_PATHS : 0));
		if (r == null) return null;
		String s = new String(r, StandardCharsets.UTF_8);
		return s.isEmpty() ? new String[0] : s.split("\n");
	}

	public static byte[] readFileContentsMutexed(String path) {
		return ask(false, OP_READ_FILE, path, -1);
	}

	/** What the command printed on stdout, or null when it printed nothing. */
	public static byte[] getCommandOutput(String command) {
		return ask(false, OP_COMMAND, command, -1);
	}

	/** {rxBytes, rxPackets, txBytes, txPackets} of a uid, or null when the daemon has no counts. */
	public static long[] readNetworkData(int uid) {
		byte[] r = ask(false, OP_NET_UID, Integer.toString(uid), -1);
		if (r == null) return null;
		String[] v = new String(r, StandardCharsets.US_ASCII).trim().split(" ");
		long[] out = new long[v.length];
		for (int i = 0; i < v.length; i++) out[i] = Long.parseLong(v[i]);
		return out;
	}

	/** Used by the CpuStats stand-in: a file read over the CPU channel (16125). */
	static byte[] readFileThroughCpuSocket(String path) {
		return ask(true, OP_READ_FILE, path, -1);
	}

	/** Used by the CpuStats stand-in: a folder listing over the CPU channel (16125). */
	static String[] listThroughCpuSocket(String path) {
		byte[] r = ask(true, OP_LIST, path, 0);
		if (r == null) return null;
		String s = new String(r, StandardCharsets.UTF_8);
		return s.isEmpty() ? new String[0] : s.split("\n");
	}

	private static byte[] ask(boolean cpuChannel, int op, String arg, int flags) {
		synchronized (mutex) {
			Channel c = cpuChannel ? cpu : main;
			if (c == null) return null;
			try {
				return c.ask(op, arg, flags);
			} catch (IOException e) {
				// A lost daemon ends the channel; later calls return null.
				close(c);
				if (cpuChannel) cpu = null; else main = null;
				return null;
			}
		}
	}

	private static void close(Channel c) {
		if (c != null) {
			try {
				c.socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static final class Channel {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;

		private Channel(Socket s) throws IOException {
			socket = s;
			in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		}

		static Channel open(int port) {
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
				return new Channel(s);
			} catch (IOException e) {
				try {
					s.close();
				} catch (IOException ignored) {
				}
				return null;
			}
		}

		byte[] ask(int op, String arg, int flags) throws IOException {
			byte[] a = arg.getBytes(StandardCharsets.UTF_8);
			out.writeInt(op);
			out.writeInt(a.length);
			out.write(a);
			if (flags >= 0) out.writeInt(flags);
			out.flush();
			int len = in.readInt();
			if (len < 0) return null;
			byte[] r = new byte[len];
			in.readFully(r);
			return r;
		}
	}
}
