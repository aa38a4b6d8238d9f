package com.lorvedex.metricscollector;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.lorvedex.metricscollector.utils.GBUserManager;
import com.lorvedex.metricscollector.utils.Server;
import com.lorvedex.metricscollector.utils.ServerManager;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.WebServiceStandIn;

/** Test helper: the web-service stand-in on a free loopback port, selected through the app's own server setting. */
public final class StandInServer {

	private StandInServer() {
	}

	public static WebServiceStandIn startAndSelect(File folder) throws Exception {
		WebServiceStandIn standIn = new WebServiceStandIn(0, folder.toPath());
		standIn.start();
		// Enterprise login with one selected server: the stand-in on this machine, plain http.
		JSONObject server = new JSONObject().put("name", "stand-in").put("ip", "127.0.0.1")
				.put("bPort", standIn.getPort()).put("selected", true).put("https", false);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("gb_enterprise_login", true)
				.putString("gbServers", new JSONArray().put(server).toString()).commit();
		// GBUserManager is a process-wide singleton: each test starts from a new one.
		Field instance = GBUserManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return standIn;
	}

	/** Registers an account with password "pw" at the selected server, as the registration screen does. */
	public static void register(String username) throws Exception {
		Server server = new ServerManager(RuntimeEnvironment.getApplication()).getSelectedServer();
		HttpURLConnection c = (HttpURLConnection) new URL(server.protocol + server.ip + ":" + server.port + "/v1/auth/register").openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(("username=" + username + "&password=pw&confirmPassword=pw&firstName=T&lastName=E").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
	}
}
