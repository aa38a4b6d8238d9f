/*
 * Stand-in for the app's web service (the metrics service's REST API: sign-in, registration,
 * allowance, recording hooks, session sync, support issues, auto-sync, usage control, purchase
 * token and the premium survey). It is a small HTTP server on 127.0.0.1 built on the JDK's
 * com.sun.net.httpserver.HttpServer and answers from its own state: the accounts registered with
 * it, the sign-in sessions it handed out, the zips uploaded to it, the issues and surveys posted.
 *
 * The allowance, minutes, recording-hook and purchase-token calls are licence checks: this
 * stand-in grants nothing and always refuses them.
 *
 * Run:   java stubs/standin/WebServiceStandIn.java <port> [upload folder]
 * The app reaches it through its server setting: enterprise login (pref gb_enterprise_login true)
 * with a gbServers entry {name, ip 127.0.0.1, bPort <port>, selected true, https false}.
 * Tests start it in-process: new WebServiceStandIn(0, folder).start(), then getPort().
 *
 * Paths (JSON bodies unless noted; errors are {id, message[, title][, data][, abuse]}):
 *   POST /v1/auth/register            form username, password, confirmPassword, firstName, lastName[, deviceId]
 *   POST /v1/auth/login               {username, password, from, version[, deviceId]} -> {token}
 *   POST /auth/local                  form email, password -> {token} (the older sign-in)
 *   POST /v1/auth/logout              ends the session of the Authorization token
 *   POST /v1/auth/extend              keeps the session of the Authorization token alive
 *   GET  /v1/usage/allowance/<md5>    refused
 *   GET  /v1/usage/minutes/<md5>      refused
 *   POST /v1/usage/control            {user, deviceId}: records the device for the account
 *   POST /v1/hooks/on_record/, /v1/hooks/on_during_recording, /v1/hooks/on_record_stop   refused
 *   POST /v1/support/issue            {subject, user, body, from}: stored
 *   POST /v1/users/updateAutoSync     {autosync}: stored for the signed-in account
 *   POST /v1/sessions/sync            multipart, field "file" (application/zip): stored
 *   POST /api/users/purchaseToken     form token, user, sku: refused
 *   POST /v1/premium/survey           form email, verify, answers: stored
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class WebServiceStandIn {

	/** A session ends after this long without a call that carries its token. */
	static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000;
	/** A device that asks for more accounts than this is flagged as abusive. */
	static final int ACCOUNTS_PER_DEVICE = 3;

	static class Account {
		String username, password, firstName, lastName;
		boolean autoSync;
		final Set<String> devices = new HashSet<>();
	}

	static class Session {
		String username, deviceId;
		long lastUsed;
	}

	private final int requestedPort;
	private final Path uploadDir;
	private HttpServer server;
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, Integer> accountsByDevice = new HashMap<>();
	private final Set<String> abusiveDevices = new HashSet<>();
	private final List<Path> uploads = new ArrayList<>();
	private final List<Map<String, Object>> issues = new ArrayList<>();
	private final List<Map<String, String>> surveys = new ArrayList<>();

	public WebServiceStandIn(int port, Path uploadDir) {
		this.requestedPort = port;
		this.uploadDir = uploadDir;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java stubs/standin/WebServiceStandIn.java <port> [upload folder]");
			System.exit(2);
		}
		Path dir = args.length > 1 ? Paths.get(args[1]) : Files.createTempDirectory("webservice-uploads");
		WebServiceStandIn standIn = new WebServiceStandIn(Integer.parseInt(args[0]), dir);
		standIn.start();
		System.out.println("web service stand-in on http://127.0.0.1:" + standIn.getPort() + ", uploads in " + dir);
	}

	public synchronized void start() throws IOException {
		Files.createDirectories(uploadDir);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The zips stored by /v1/sessions/sync, oldest first. */
	public synchronized List<Path> getUploads() {
		return new ArrayList<>(uploads);
	}

	/** The issues posted to /v1/support/issue, oldest first. */
	public synchronized List<Map<String, Object>> getIssues() {
		return new ArrayList<>(issues);
	}

	/** The surveys posted to /v1/premium/survey, oldest first. */
	public synchronized List<Map<String, String>> getSurveys() {
		return new ArrayList<>(surveys);
	}

	/** Whether the account has a live sign-in session. */
	public synchronized boolean isSignedIn(String username) {
		long now = System.currentTimeMillis();
		for (Session s : sessions.values()) {
			if (s.username.equals(username.toLowerCase()) && now - s.lastUsed < SESSION_TIMEOUT_MS) return true;
		}
		return false;
	}

	/** Whether auto-sync was switched on for the account through /v1/users/updateAutoSync. */
	public synchronized boolean isAutoSync(String username) {
		Account a = accounts.get(username.toLowerCase());
		return a != null && a.autoSync;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Reply reply;
			synchronized (this) {
				reply = route(ex, body);
			}
			byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(reply.code, out.length == 0 ? -1 : out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (RuntimeException e) {
			byte[] out = error("internalerror", String.valueOf(e.getMessage()), null).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(500, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} finally {
			ex.close();
		}
	}

	static class Reply {
		final int code;
		final String body;

		Reply(int code, String body) {
			this.code = code;
			this.body = body;
		}
	}

	private Reply route(HttpExchange ex, byte[] body) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		String auth = ex.getRequestHeaders().getFirst("Authorization");

		if (method.equals("POST") && path.equals("/v1/auth/register")) return register(form(body));
		if (method.equals("POST") && path.equals("/v1/auth/login")) return login(jsonBody(body));
		if (method.equals("POST") && path.equals("/v1/sessions/sync")) return sync(contentType, body);
		if (method.equals("POST") && path.equals("/api/users/purchaseToken")) return purchaseToken(form(body));
		if (method.equals("POST") && path.equals("/v1/premium/survey")) return survey(form(body));
		if (method.equals("POST") && path.equals("/auth/local")) {
			// The older sign-in form: email and password.
			Map<String, String> f = form(body);
			Map<String, Object> json = new HashMap<>();
			json.put("username", f.getOrDefault("email", ""));
			json.put("password", f.getOrDefault("password", ""));
			return login(json);
		}

		// Everything below needs the token that sign-in handed out.
		Session session = session(auth);
		boolean known = path.equals("/v1/auth/logout") || path.equals("/v1/auth/extend")
				|| path.startsWith("/v1/usage/") || path.startsWith("/v1/hooks/")
				|| path.equals("/v1/support/issue") || path.equals("/v1/users/updateAutoSync");
		if (!known) return new Reply(404, error("notfound", "No such resource: " + method + " " + path, null));
		if (session == null) return new Reply(401, error("unauthorized", "Session expired or not signed in", null));

		if (method.equals("POST") && path.equals("/v1/auth/logout")) {
			sessions.values().remove(session);
			return new Reply(200, "{}");
		}
		if (method.equals("POST") && path.equals("/v1/auth/extend")) return new Reply(200, "{}");
		if (method.equals("GET") && (path.startsWith("/v1/usage/allowance/") || path.startsWith("/v1/usage/minutes/"))) {
			String hash = path.substring(path.lastIndexOf('/') + 1);
			if (!hash.equalsIgnoreCase(md5Hex(session.username))) {
				return new Reply(403, error("forbidden", "This allowance belongs to another account", null));
			}
			return new Reply(403, error("noallowance", "No recording allowance is granted to " + session.username, "No allowance"));
		}
		if (method.equals("POST") && path.equals("/v1/usage/control")) {
			Map<String, Object> json = jsonBody(body);
			Account account = accounts.get(session.username);
			Object device = json.get("deviceId");
			if (device != null) account.devices.add(device.toString());
			return new Reply(200, "{\"devices\":" + account.devices.size() + "}");
		}
		if (method.equals("POST") && path.startsWith("/v1/hooks/")) {
			return new Reply(403, error("noallowance", "No recording minutes are granted to " + session.username, "No allowance"));
		}
		if (method.equals("POST") && path.equals("/v1/support/issue")) {
			Map<String, Object> issue = jsonBody(body);
			issues.add(issue);
			return new Reply(200, "{\"id\":\"" + issues.size() + "\"}");
		}
		if (method.equals("POST") && path.equals("/v1/users/updateAutoSync")) {
			Object value = jsonBody(body).get("autosync");
			accounts.get(session.username).autoSync = Boolean.parseBoolean(String.valueOf(value));
			return new Reply(200, "{\"autoSync\":" + accounts.get(session.username).autoSync + "}");
		}
		return new Reply(405, error("methodnotallowed", method + " is not allowed on " + path, null));
	}

	private Reply register(Map<String, String> f) {
		String username = f.getOrDefault("username", "").trim().toLowerCase();
		String device = f.get("deviceId");
		if (device != null && abusiveDevices.contains(device)) {
			return new Reply(401, abuse("Registration refused for this device"));
		}
		List<String> problems = new ArrayList<>();
		if (!username.contains("@") || !username.contains(".")) problems.add("A valid email address is required");
		if (f.getOrDefault("password", "").isEmpty()) problems.add("A password is required");
		if (!f.getOrDefault("password", "").equals(f.get("confirmPassword"))) problems.add("The passwords do not match");
		if (f.getOrDefault("firstName", "").isEmpty() || f.getOrDefault("lastName", "").isEmpty()) problems.add("First and last name are required");
		if (accounts.containsKey(username)) problems.add("An account with this email already exists");
		if (!problems.isEmpty()) {
			Map<String, Object> e = new LinkedHashMap<>();
			e.put("id", "validationerror");
			e.put("message", problems.get(0));
			e.put("data", problems);
			e.put("abuse", false);
			return new Reply(400, toJson(e));
		}
		if (device != null) {
			int count = accountsByDevice.merge(device, 1, Integer::sum);
			if (count > ACCOUNTS_PER_DEVICE) {
				abusiveDevices.add(device);
				return new Reply(401, abuse("Too many accounts registered from this device"));
			}
		}
		Account a = new Account();
		a.username = username;
		a.password = f.get("password");
		a.firstName = f.get("firstName");
		a.lastName = f.get("lastName");
		if (device != null) a.devices.add(device);
		accounts.put(username, a);
		return new Reply(200, "{\"username\":" + quote(username) + "}");
	}

	private Reply login(Map<String, Object> json) {
		String username = String.valueOf(json.getOrDefault("username", "")).toLowerCase();
		String password = String.valueOf(json.getOrDefault("password", ""));
		String device = json.containsKey("deviceId") ? String.valueOf(json.get("deviceId")) : "";
		if (abusiveDevices.contains(device)) {
			return new Reply(401, abuse("Sign-in refused for this device"));
		}
		Account a = accounts.get(username);
		if (a == null || !a.password.equals(password)) {
			Map<String, Object> e = new LinkedHashMap<>();
			e.put("id", "unauthorized");
			e.put("message", "Authentication Failed: Bad credentials");
			e.put("abuse", false);
			return new Reply(401, toJson(e));
		}
		long now = System.currentTimeMillis();
		sessions.values().removeIf(s -> now - s.lastUsed >= SESSION_TIMEOUT_MS);
		for (Session s : sessions.values()) {
			if (s.username.equals(username) && !s.deviceId.equals(device)) {
				return new Reply(401, error("unauthorized", "Authentication Failed: Maximum sessions of 1 for this principal exceeded", null));
			}
		}
		// A new sign-in from the same device replaces that device's session.
		sessions.values().removeIf(s -> s.username.equals(username));
		Session s = new Session();
		s.username = username;
		s.deviceId = device;
		s.lastUsed = now;
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, s);
		if (!device.isEmpty()) a.devices.add(device);
		return new Reply(200, "{\"token\":" + quote(token) + "}");
	}

	private Reply sync(String contentType, byte[] body) throws IOException {
		int b = contentType.indexOf("boundary=");
		if (!contentType.startsWith("multipart/") || b < 0) {
			return new Reply(400, error("badrequest", "A multipart upload is expected", null));
		}
		String boundary = contentType.substring(b + 9).replace("\"", "");
		Part part = null;
		for (Part p : multipart(body, boundary)) {
			if ("file".equals(p.name)) part = p;
		}
		if (part == null) return new Reply(400, error("badrequest", "The upload has no file field", null));
		int entries = 0;
		try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(part.data))) {
			for (ZipEntry e; (e = zin.getNextEntry()) != null; ) entries++;
		} catch (IOException e) {
			entries = 0;
		}
		if (entries == 0) {
			return new Reply(500, error("rejected", "The session archive " + part.filename + " could not be read", null));
		}
		String name = (uploads.size() + 1) + "_" + Paths.get(part.filename == null ? "session.zip" : part.filename).getFileName();
		Path stored = uploadDir.resolve(name);
		Files.write(stored, part.data);
		uploads.add(stored);
		return new Reply(200, "{\"stored\":" + quote(name) + ",\"entries\":" + entries + "}");
	}

	private Reply purchaseToken(Map<String, String> f) {
		if (!accounts.containsKey(f.getOrDefault("user", "").toLowerCase())) {
			return new Reply(404, error("notfound", "Unknown user", null));
		}
		return new Reply(403, error("purchasenotverified", "The purchase of " + f.get("sku") + " could not be verified", null));
	}

	private Reply survey(Map<String, String> f) {
		if (f.getOrDefault("email", "").isEmpty() || !f.containsKey("verify")) {
			return new Reply(400, error("validationerror", "email and verify are required", null));
		}
		surveys.add(f);
		return new Reply(200, "{\"id\":\"" + surveys.size() + "\"}");
	}

	private Session session(String auth) {
		if (auth == null || !auth.startsWith("JWT ")) return null;
		Session s = sessions.get(auth.substring(4).trim());
		long now = System.currentTimeMillis();
		if (s == null || now - s.lastUsed >= SESSION_TIMEOUT_MS) return null;
		s.lastUsed = now;
		return s;
	}

	/* --- small helpers: error bodies, forms, multipart, JSON --- */

	private static String error(String id, String message, String title) {
		Map<String, Object> e = new LinkedHashMap<>();
		e.put("id", id);
		e.put("message", message);
		if (title != null) e.put("title", title);
		return toJson(e);
	}

	private static String abuse(String message) {
		Map<String, Object> e = new LinkedHashMap<>();
		e.put("id", "abuse");
		e.put("message", message);
		e.put("abuse", true);
		return toJson(e);
	}

	static String md5Hex(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", x));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, String> form(byte[] body) {
		Map<String, String> f = new LinkedHashMap<>();
		String s = new String(body, StandardCharsets.UTF_8);
		if (s.isEmpty()) return f;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			f.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return f;
	}

	static class Part {
		String name, filename;
		byte[] data;
	}

	static List<Part> multipart(byte[] body, String boundary) {
		List<Part> parts = new ArrayList<>();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delim, start);
			if (headersEnd < 0 || next < 0) break;
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			Part p = new Part();
			p.name = headerParam(headers, "name");
			p.filename = headerParam(headers, "filename");
			int dataEnd = next - 2; // the CRLF before the delimiter
			p.data = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, dataEnd));
			parts.add(p);
			pos = next;
		}
		return parts;
	}

	private static String headerParam(String headers, String key) {
		for (String piece : headers.split(";|\r\n")) {
			String t = piece.trim();
			if (t.startsWith(key + "=")) return t.substring(key.length() + 1).replace("\"", "");
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> jsonBody(byte[] body) {
		Object v = new JsonReader(new String(body, StandardCharsets.UTF_8)).value();
		return v instanceof Map ? (Map<String, Object>) v : Collections.emptyMap();
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}

	static String toJson(Object v) {
		if (v == null) return "null";
		if (v instanceof String) return quote((String) v);
		if (v instanceof Boolean || v instanceof Number) return v.toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (sb.length() > 1) sb.append(',');
				sb.append(quote(e.getKey().toString())).append(':').append(toJson(e.getValue()));
			}
			return sb.append('}').toString();
		}
		sb.append('[');
		for (Object o : (List<?>) v) {
			if (sb.length() > 1) sb.append(',');
			sb.append(toJson(o));
		}
		return sb.append(']').toString();
	}

	/** Reads the JSON the app sends: objects, arrays, strings, numbers, true, false, null. */
	static class JsonReader {
		private final String s;
		private int i;

		JsonReader(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			if (i >= s.length()) return null;
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				skip();
				if (s.charAt(i) == '}') { i++; return m; }
				while (true) {
					skip();
					String k = (String) value();
					skip();
					i++; // ':'
					m.put(k, value());
					skip();
					if (s.charAt(i++) == '}') return m;
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				skip();
				if (s.charAt(i) == ']') { i++; return l; }
				while (true) {
					l.add(value());
					skip();
					if (s.charAt(i++) == ']') return l;
				}
			}
			if (c == '"') {
				StringBuilder sb = new StringBuilder();
				i++;
				while (s.charAt(i) != '"') {
					char ch = s.charAt(i++);
					if (ch == '\\') {
						char esc = s.charAt(i++);
						switch (esc) {
							case 'n': sb.append('\n'); break;
							case 't': sb.append('\t'); break;
							case 'r': sb.append('\r'); break;
							case 'b': sb.append('\b'); break;
							case 'f': sb.append('\f'); break;
							case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
							default: sb.append(esc);
						}
					} else {
						sb.append(ch);
					}
				}
				i++;
				return sb.toString();
			}
			int start = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
			String word = s.substring(start, i);
			if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
			if (word.equals("null")) return null;
			return Double.valueOf(word);
		}

		private void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}
	}
}
