/*
 * Stand-in for gbhelperdaemon, the native root helper daemon that runs on the phone beside the app.
 *
 * It speaks the daemon's command protocol on TCP 16116 (big-endian "4,<cmd>" requests: version,
 * hello, screenshots, FPS and janks, FPS trace, activity name, battery stats reset and dump, logcat,
 * the stop commands and close) and serves the two channels that the JNI stand-ins in
 * com.lorvedex.metricscollector.jni open: 16121 (files, folder listings, command output, per-uid
 * network bytes) and 16125 (the CPU statistics files).
 *
 * Frames come from its own frame clock: a render loop paced at 60 Hz that draws a small virtual
 * screen. The measured draw times give the FPS records, the janks (frames that finished after their
 * vsync period) and the screenshots. Commands run through this machine's sh.
 *
 * Run:   java stubs/gbhelperdaemon/HelperDaemon.java
 * Tests: HelperDaemon d = HelperDaemon.start(); ... d.stop();
 */
package gbhelperdaemon;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class HelperDaemon {

	public static final int MAIN_PORT = 16116;
	public static final int FILE_PORT = 16121;
	public static final int CPU_PORT = 16125;
	/** Answer to the version requests 0x80 and 2048. */
	public static final int VERSION = 3;

	// Requests on the 16121/16125 channels: int op, int length, argument bytes[, int flags].
	// Reply: int length (-1 = nothing) and that many bytes.
	public static final int OP_READ_FILE = 1;
	public static final int OP_LIST = 2;
	public static final int OP_COMMAND = 3;
	public static final int OP_NET_UID = 4;
	public static final int LIST_DIRS_ONLY = 1;
	public static final int LIST_FULL_PATHS = 2;

	private static final long VSYNC_NS = 1_000_000_000L / 60;

	private final List<ServerSocket> servers = new ArrayList<>();
	private final List<Socket> clients = new ArrayList<>();
	private final ArrayDeque<String> logBacklog = new ArrayDeque<>();
	private final List<PrintWriter> logSinks = new ArrayList<>();
	private volatile boolean running = true;

	public static void main(String[] args) throws Exception {
		HelperDaemon daemon = start();
		daemon.log("listening on " + InetAddress.getLocalHost().getHostAddress() + ":" + MAIN_PORT
				+ ", 127.0.0.1:" + FILE_PORT + ", 127.0.0.1:" + CPU_PORT);
		Thread.currentThread().join();
	}

	/** Binds the three ports and serves them on daemon threads until stop(). */
	public static HelperDaemon start() throws IOException {
		HelperDaemon d = new HelperDaemon();
		try {
			// The app connects to getLocalHost():16116; the JNI channels run commands, so they
			// stay on the loopback address.
			d.listen(InetAddress.getLocalHost(), MAIN_PORT);
			d.listen(InetAddress.getLoopbackAddress(), FILE_PORT);
			d.listen(InetAddress.getLoopbackAddress(), CPU_PORT);
		} catch (IOException e) {
			d.stop();
			throw e;
		}
		return d;
	}

	public void stop() {
		running = false;
		synchronized (servers) {
			for (ServerSocket s : servers) closeQuietly(s);
			for (Socket s : clients) closeQuietly(s);
		}
	}

	private void listen(InetAddress addr, int port) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(addr, port));
		synchronized (servers) {
			servers.add(server);
		}
		spawn("accept-" + port, () -> {
			while (running) {
				Socket s;
				try {
					s = server.accept();
				} catch (IOException e) {
					return;
				}
				synchronized (servers) {
					clients.add(s);
				}
				spawn("conn-" + port, () -> {
					try {
						if (port == MAIN_PORT) serveMain(s); else serveChannel(s);
					} catch (IOException e) {
						if (running) log("connection on " + port + " ended: " + e);
					} finally {
						closeQuietly(s);
						synchronized (servers) {
							clients.remove(s);
						}
					}
				});
			}
		});
	}

	// ------------------------------------------------------------------ 16116

	private void serveMain(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		Session session = new Session(new DataOutputStream(new BufferedOutputStream(s.getOutputStream())));
		try {
			while (true) {
				int type;
				try {
					type = in.readInt();
				} catch (EOFException e) {
					return;
				}
				int cmd = in.readInt();
				if (type != 4) log("unexpected message type " + type);
				switch (cmd) {
					case 0x80:
					case 2048:
						session.sendInt(VERSION);
						break;
					case 16384:
						log("hello");
						break;
					case 1: {
						int mode = in.readInt();
						String dir = null;
						if (mode == 1) dir = readString(in); else in.readInt();
						int h = in.readInt(), w = in.readInt(), freq = in.readInt();
						int quality = in.readInt(), fileType = in.readInt();
						in.readBoolean();
						session.startScreenshots(dir, w, h, freq, quality, fileType);
						break;
					}
					case 512: {
						int buf = in.readInt(), interval = in.readInt(), pollDelay = in.readInt();
						int api21 = in.readInt(), janks = in.readInt();
						log("fps start: buffer " + buf + ", interval " + interval + " ms, poll delay " + pollDelay
								+ " ms, api21 " + api21 + ", janks " + janks);
						session.startFps(interval, buf, janks == 1, false);
						break;
					}
					case 4: {
						int sub = in.readInt(), interval = in.readInt(), flag = in.readInt(), pid = in.readInt();
						log("fps trace " + sub + ": interval " + interval + ", flag " + flag + ", pid " + pid);
						session.startFps(interval, 256, true, true);
						break;
					}
					case 1024:
						session.activity = readString(in);
						log("activity " + session.activity);
						break;
					case 4096:
						log("battery stats reset: exit " + sh("dumpsys batterystats --reset", null));
						break;
					case 32768: {
						// The start time comes first only on API 22 and above, so it is told apart by
						// its "MM-dd HH:mm:ss.SSS" form.
						String first = readString(in);
						String path = first;
						long from = 0;
						if (first.matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}")) {
							from = parseLogTime(first);
							path = readString(in);
						}
						session.startLogcat(path, from);
						break;
					}
					case 8192: {
						String batstats = readString(in), ps = readString(in);
						sh("dumpsys batterystats", new File(batstats));
						sh("ps -A -o user,pid,ppid,vsz,rss,wchan,addr,s,comm", new File(ps));
						log("battery stats written to " + batstats + " and " + ps);
						break;
					}
					case 2:
						session.stopScreenshots();
						break;
					case 8:
						session.stopFps();
						break;
					case 64:
						session.stopLogcat();
						break;
					case 16:
						log("close");
						return;
					default:
						log("unknown command " + cmd);
				}
			}
		} finally {
			session.close();
		}
	}

	/** The state of one connection on 16116: its frame clock and the captures fed from it. */
	private final class Session {
		private final DataOutputStream out;
		private FrameClock clock;
		private Thread fpsThread, shotThread;
		private volatile boolean fpsOn, shotsOn;
		private boolean fpsEnded;
		private PrintWriter logcat;
		volatile String activity = "";

		Session(DataOutputStream out) {
			this.out = out;
		}

		void sendInt(int v) throws IOException {
			synchronized (out) {
				out.writeInt(v);
				out.flush();
			}
		}

		private FrameClock clock(int w, int h) {
			if (clock == null) {
				clock = new FrameClock(w, h, this);
				clock.start();
			}
			return clock;
		}

		void startFps(int intervalMs, int maxJanks, boolean janks, boolean traceFormat) throws IOException {
			if (fpsOn) return;
			FrameClock c = clock(360, 640);
			fpsOn = true;
			fpsEnded = false;
			if (janks && !traceFormat) {
				synchronized (out) {
					out.writeInt(1);
					writeLongLE(out, VSYNC_NS);
					out.flush();
				}
			}
			fpsThread = spawn("fps", () -> {
				long lastSec = System.nanoTime() / 1_000_000_000L - 1;
				while (fpsOn) {
					sleepMs(Math.max(intervalMs, 50));
					lastSec = report(c, lastSec, janks, maxJanks, traceFormat);
				}
				report(c, lastSec, janks, maxJanks, traceFormat);
				synchronized (out) {
					try {
						if (!fpsEnded) {
							// The end record: -1 where the length of an FPS record would be.
							if (!traceFormat) out.writeInt(0);
							out.writeInt(-1);
							out.flush();
							fpsEnded = true;
						}
					} catch (IOException e) {
						log("fps end not sent: " + e);
					}
				}
			});
		}

		/** Sends one record for each second the clock has completed after lastSec. */
		private long report(FrameClock c, long lastSec, boolean janks, int maxJanks, boolean traceFormat) {
			long doneSec = System.nanoTime() / 1_000_000_000L - 1;
			try {
				for (long sec = lastSec + 1; sec <= doneSec; sec++) {
					int fps = c.framesIn(sec);
					List<long[]> late = c.janksIn(sec, maxJanks);
					synchronized (out) {
						if (traceFormat) {
							out.writeInt(1);
							writeLongLE(out, sec * 1_000_000L);
							out.writeInt(fps);
							out.writeInt(late.size());
							for (long[] j : late) writeLongLE(out, j[1]);
						} else {
							out.writeInt(0);
							out.writeInt(1);
							writeLongLE(out, sec);
							out.writeInt(fps);
							if (janks && !late.isEmpty()) {
								out.writeInt(2);
								out.writeInt(late.size());
								for (int k = 0; k < 3; k++)
									for (long[] j : late) writeLongLE(out, j[k]);
							}
						}
						out.flush();
					}
					c.forget(sec);
					lastSec = sec;
				}
			} catch (IOException e) {
				log("fps record not sent: " + e);
				fpsOn = false;
			}
			return lastSec;
		}

		void stopFps() {
			fpsOn = false;
			join(fpsThread);
		}

		void startScreenshots(String dir, int w, int h, int freqMs, int quality, int fileType) {
			if (dir == null) {
				log("screenshots without a folder are not written");
				return;
			}
			if (shotsOn) return;
			FrameClock c = clock(w > 0 ? w : 360, h > 0 ? h : 640);
			new File(dir).mkdirs();
			shotsOn = true;
			log("screenshots " + w + "x" + h + " every " + freqMs + " ms into " + dir);
			shotThread = spawn("screenshots", () -> {
				while (shotsOn) {
					try {
						// Named by the capture time in ms of the monotonic clock, no extension.
						c.writeScreen(new File(dir, Long.toString(System.nanoTime() / 1_000_000L)), quality, fileType);
					} catch (IOException e) {
						log("screenshot not written: " + e);
					}
					sleepMs(Math.max(freqMs, 50));
				}
			});
		}

		void stopScreenshots() {
			shotsOn = false;
			join(shotThread);
		}

		void startLogcat(String path, long fromMs) {
			try {
				PrintWriter w = new PrintWriter(new FileWriter(path, true), true);
				synchronized (logSinks) {
					for (String line : logBacklog) {
						if (parseLogTime(line.substring(0, 18)) >= fromMs) w.println(line);
					}
					logSinks.add(w);
				}
				synchronized (this) {
					stopLogcat();
					logcat = w;
				}
				log("logcat into " + path);
			} catch (IOException e) {
				log("logcat not started: " + e);
			}
		}

		synchronized void stopLogcat() {
			if (logcat == null) return;
			synchronized (logSinks) {
				logSinks.remove(logcat);
			}
			logcat.close();
			logcat = null;
		}

		void close() {
			stopScreenshots();
			stopFps();
			stopLogcat();
			if (clock != null) clock.halt();
		}
	}

	/**
	 * Draws the virtual screen once per vsync period, measured with System.nanoTime (the monotonic
	 * clock the app's own timestamps use). A frame is a jank when its drawing finished more than one
	 * vsync period after the vsync it started from.
	 */
	private final class FrameClock extends Thread {
		private final BufferedImage screen;
		private final int[] pixels;
		private final int width, height;
		private final Session session;
		private final java.util.TreeMap<Long, Integer> frames = new java.util.TreeMap<>();
		private final java.util.TreeMap<Long, List<long[]>> janks = new java.util.TreeMap<>();
		private volatile boolean on = true;

		FrameClock(int w, int h, Session session) {
			super("frame-clock");
			setDaemon(true);
			width = w;
			height = h;
			this.session = session;
			screen = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			pixels = new int[w * h];
		}

		@Override
		public void run() {
			long vsync = System.nanoTime();
			long n = 0;
			while (on) {
				long wait = vsync - System.nanoTime();
				if (wait > 0) LockSupport.parkNanos(wait);
				long started = System.nanoTime();
				draw(n++, started);
				long finished = System.nanoTime();
				long sec = finished / 1_000_000_000L;
				synchronized (this) {
					frames.merge(sec, 1, Integer::sum);
					if (finished - vsync > VSYNC_NS)
						janks.computeIfAbsent(sec, k -> new ArrayList<>()).add(new long[]{started, finished, vsync});
				}
				// The next frame waits for the first vsync after this one finished.
				vsync += VSYNC_NS * Math.max(1, (finished - vsync) / VSYNC_NS + 1);
			}
		}

		private void draw(long frame, long now) {
			// Background hue moves with the frame count; the bar shows the position within the second.
			int bg = java.awt.Color.HSBtoRGB((frame % 360) / 360f, 0.35f, 0.9f);
			int bar = (int) (width * ((now / 1_000_000L) % 1000) / 1000);
			int barTop = height / 2 - height / 20, barBottom = height / 2 + height / 20;
			synchronized (pixels) {
				for (int y = 0; y < height; y++) {
					int row = y * width;
					java.util.Arrays.fill(pixels, row, row + width, bg);
					if (y >= barTop && y < barBottom) java.util.Arrays.fill(pixels, row, row + bar, 0x202020);
				}
				int tick = (int) ((session.activity.hashCode() & 0x7fffffff) % Math.max(1, width));
				for (int y = 0; y < height / 10; y++) pixels[y * width + tick] = 0xffffff;
			}
		}

		void writeScreen(File f, int quality, int fileType) throws IOException {
			synchronized (pixels) {
				screen.setRGB(0, 0, width, height, pixels, 0, width);
			}
			if (fileType != 0) {
				ImageIO.write(screen, "png", f);
				return;
			}
			ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
			try (ImageOutputStream ios = ImageIO.createImageOutputStream(f)) {
				writer.setOutput(ios);
				ImageWriteParam p = writer.getDefaultWriteParam();
				p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				p.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);
				writer.write(null, new IIOImage(screen, null, null), p);
			} finally {
				writer.dispose();
			}
		}

		synchronized int framesIn(long sec) {
			return frames.getOrDefault(sec, 0);
		}

		synchronized List<long[]> janksIn(long sec, int max) {
			List<long[]> l = janks.getOrDefault(sec, new ArrayList<>());
			return new ArrayList<>(l.subList(0, Math.min(l.size(), Math.max(max, 0))));
		}

		synchronized void forget(long sec) {
			frames.headMap(sec, true).clear();
			janks.headMap(sec, true).clear();
		}

		void halt() {
			on = false;
			HelperDaemon.join(this);
		}
	}

	// ------------------------------------------------------------------ 16121 / 16125

	private void serveChannel(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		while (true) {
			int op;
			try {
				op = in.readInt();
			} catch (EOFException e) {
				return;
			}
			byte[] argBytes = new byte[in.readInt()];
			in.readFully(argBytes);
			String arg = new String(argBytes, StandardCharsets.UTF_8);
			byte[] reply = null;
			switch (op) {
				case OP_READ_FILE:
					reply = readFile(arg);
					break;
				case OP_LIST: {
					int flags = in.readInt();
					String[] names = new File(arg).list();
					if (names != null) {
						StringBuilder sb = new StringBuilder();
						for (String name : names) {
							File f = new File(arg, name);
							if ((flags & LIST_DIRS_ONLY) != 0 && !f.isDirectory()) continue;
							sb.append((flags & LIST_FULL_PATHS) != 0 ? f.getPath() : name).append('\n');
						}
						reply = sb.toString().getBytes(StandardCharsets.UTF_8);
					}
					break;
				}
				case OP_COMMAND: {
					// A command that prints nothing (or cannot run) gets no reply bytes.
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					if (sh(arg, bo) >= 0 && bo.size() > 0) reply = bo.toByteArray();
					break;
				}
				case OP_NET_UID:
					reply = uidNetworkBytes(Integer.parseInt(arg));
					break;
				default:
					log("unknown channel op " + op);
			}
			out.writeInt(reply == null ? -1 : reply.length);
			if (reply != null) out.write(reply);
			out.flush();
		}
	}

	private static byte[] readFile(String path) {
		try {
			// sysfs and proc files report size 0, so they are read as streams.
			try (InputStream is = Files.newInputStream(new File(path).toPath())) {
				return is.readAllBytes();
			}
		} catch (IOException | SecurityException e) {
			return null;
		}
	}

	/**
	 * Per-uid totals from the kernel's xt_qtaguid table, as "rxBytes rxPackets txBytes txPackets".
	 * Kernels without that table have no per-uid counts, and the reply is empty.
	 */
	private static byte[] uidNetworkBytes(int uid) {
		byte[] table = readFile("/proc/net/xt_qtaguid/stats");
		if (table == null) return null;
		long[] sum = new long[4];
		String[] lines = new String(table, StandardCharsets.US_ASCII).split("\n");
		for (int i = 1; i < lines.length; i++) {
			String[] c = lines[i].trim().split("\\s+");
			// idx iface acct_tag_hex uid_tag_int cnt_set rx_bytes rx_packets tx_bytes tx_packets ...
			if (c.length < 9 || !c[2].equals("0x0") || !c[3].equals(Integer.toString(uid))) continue;
			for (int k = 0; k < 4; k++) sum[k] += Long.parseLong(c[5 + k]);
		}
		return (sum[0] + " " + sum[1] + " " + sum[2] + " " + sum[3]).getBytes(StandardCharsets.US_ASCII);
	}

	// ------------------------------------------------------------------ helpers

	/** Runs a command through sh; stdout goes to the file (or stream) given. Returns the exit code, -1 if it could not run. */
	private int sh(String command, Object stdout) {
		try {
			ProcessBuilder pb = new ProcessBuilder("sh", "-c", command);
			if (stdout instanceof File) pb.redirectOutput((File) stdout);
			Process p = pb.start();
			if (stdout instanceof ByteArrayOutputStream) p.getInputStream().transferTo((ByteArrayOutputStream) stdout);
			else if (stdout == null) p.getInputStream().transferTo(new ByteArrayOutputStream());
			String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
			if (!p.waitFor(30, TimeUnit.SECONDS)) {
				p.destroyForcibly();
				return -1;
			}
			if (!err.isEmpty()) log("sh: " + command + ": " + err);
			return p.exitValue();
		} catch (IOException e) {
			log("sh: " + command + ": " + e);
			return -1;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	/** Logs in logcat's threadtime form, to stderr and to every running logcat capture. */
	void log(String msg) {
		long tid = Thread.currentThread().getId();
		String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
				+ String.format(Locale.US, " %5d %5d I gbhelperdaemon: ", ProcessHandle.current().pid(), tid) + msg;
		System.err.println(line);
		synchronized (logSinks) {
			logBacklog.add(line);
			if (logBacklog.size() > 1000) logBacklog.removeFirst();
			for (PrintWriter w : logSinks) w.println(line);
		}
	}

	private static long parseLogTime(String t) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
			return f.parse(new SimpleDateFormat("yyyy", Locale.US).format(new Date()) + "-" + t).getTime();
		} catch (java.text.ParseException e) {
			return 0;
		}
	}

	private static String readString(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	private static void writeLongLE(DataOutputStream out, long v) throws IOException {
		out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array());
	}

	private static Thread spawn(String name, Runnable r) {
		Thread t = new Thread(r, "gbhelperdaemon-" + name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static void sleepMs(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void join(Thread t) {
		if (t == null || t == Thread.currentThread()) return;
		try {
			t.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}
}
