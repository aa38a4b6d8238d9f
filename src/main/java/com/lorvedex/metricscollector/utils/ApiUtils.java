/*
 * Static helpers for JSON POST calls to a server. postRequest() builds the URL from the server's
 * protocol, IP, port and path, and sends the user manager's token as a JWT. It reports success
 * only on status 200, and the logout, extend and usage-control calls go through it.
 * triggerRecordingHook() posts recording details under a class-wide lock. On success it stores the
 * returned allowance on the current user; otherwise it wraps the error message and title in a
 * ServerResponse. The remaining helpers read response codes and error messages, test for JSON,
 * URL-encode form pairs and build a cookie or a base URI.
 */
package com.lorvedex.metricscollector.utils;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.lorvedex.metricscollector.dataclasses.UserAllowance;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiUtils {

	/**
	 * Looks up the selected server on every call, so a change in the selection applies to the next
	 * request.
	 */
	public static boolean postRequest(Context context, String path, JSONObject body) {
		ServerManager serverManager = new ServerManager(context);
		return postRequest(serverManager.getSelectedServer(), path, body);
	}

	private static boolean postRequest(Server server, String path, JSONObject body) {
		// Nothing is inserted between protocol and ip, so protocol must carry its own scheme
		// separator.
		String urlString = server.protocol + server.ip + ":" + server.port + path;
		boolean success = true;
		HttpURLConnection postConnection = null;
		try {
			URL url = new URL(urlString);
			postConnection = ApiUtils.getPostHttpUrlConnection(url, server.https);
			postConnection.setRequestMethod("POST");
			postConnection.setConnectTimeout(29000);
			// setFollowRedirects is static and affects every HttpURLConnection created later in
			// the process, not only this one.
			HttpURLConnection.setFollowRedirects(true);

			// The body is sent as UTF-8, so the length is its UTF-8 byte count.
			byte[] bodyBytes = body.toString().getBytes("UTF-8");
			postConnection.setRequestProperty("Content-length", String.valueOf(bodyBytes.length));
			postConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			postConnection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows 98; DigExt)");
			postConnection.setRequestProperty("Authorization", "JWT " + GBUserManager.getInstance().getToken());
			postConnection.setDoInput(true);
			postConnection.setDoOutput(true);
			OutputStream outStream = postConnection.getOutputStream();
			DataOutputStream dataOut = new DataOutputStream(outStream);
			dataOut.write(bodyBytes);
			dataOut.close();
			outStream.close();
			// Only 200 counts as success. A 201 or 204 also returns false.
			if (ApiUtils.getResponseCode(postConnection) != 200) {
				Log.e("LorveDex", "Post request failed. Server returned - " + postConnection.getResponseCode() + ":"+ postConnection.getResponseMessage());
				success = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		} finally {
			if (postConnection != null) {
				postConnection.disconnect();
			}
		}
		return success;
	}

	/**
	 * Ends the session of the current token on the selected server.
	 */
	public static boolean logoutCall(Context context) {
		// The body is the empty JSON object "{}", two bytes long.
		return postRequest(context, "/v1/auth/logout", new JSONObject());
	}

	/**
	 * Keeps the session of the current token alive on the selected server.
	 */
	public static boolean extendTimeoutCall(Context context) {
		return postRequest(context, "/v1/auth/extend", new JSONObject());
	}

	/**
	 * Tells the server the user logged in to which device uses the account. False when nobody
	 * has logged in yet.
	 */
	public static boolean sendUsageControlDetails(String account) {
		// This call uses the server stored on the user manager rather than the ServerManager
		// selection. A null server means nobody has logged in, so no request is made.
		Server server = GBUserManager.getInstance().getServer();
		if (server == null) {
			return false;
		}
		JSONObject body = new JSONObject();
		try {
			body.put("user", account);
			body.put("deviceId", new DeviceId().get());
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return postRequest(server, "/v1/usage/control", body);
	}

	/**
	 * The https flag only chooses the cast; the URL's scheme decides the real connection type. If
	 * the flag is true, the URL must be https, or the cast throws ClassCastException.
	 */
	public static HttpURLConnection getPostHttpUrlConnection(URL url, boolean https) throws IOException {
		Log.e("LorveDex", url.getPath());
		HttpURLConnection conn;
		if (https) {
			conn = (HttpsURLConnection) url.openConnection();
		} else {
			conn =  (HttpURLConnection) url.openConnection();
		}
		return conn;
	}

	/**
	 * The URI holds only protocol and IP, with no port or path. It is null when the string does
	 * not parse.
	 */
	public static URI getLorveDexUri(Server server) {
		URI uri = null;
		try {
			uri = new URI(server.protocol + server.ip);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return uri;
	}

	public static HttpCookie getTokenCookie(Server server, String token) {
		// The token is carried in a cookie named JSESSIONID, scoped to the server IP and the root
		// path. Version 0 selects the original Netscape cookie format.
		HttpCookie cookie = new HttpCookie("JSESSIONID", token);
		cookie.setDomain(server.ip);
		cookie.setPath("/");
		cookie.setVersion(0);
		return cookie;
	}

	/**
	 * Joins URL-encoded key=value pairs with "&". For example, ("a","b c") and ("d","e") give
	 * "a=b+c&d=e". An empty list gives "".
	 */
	public static String formatHttpsValues(List<Pair<String, String>> names) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (Pair<String, String> pair : names) {
			if (first) {
				first = false;
			}else {
				result.append("&");
			}

			result.append(URLEncoder.encode(pair.first, "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(pair.second, "UTF-8"));
		}

		return result.toString();
	}

	public static ServerResponse triggerRecordingHook(String urlString, RecordingDetails recordingDetails, Context context) throws IOException, JSONException {
		// Locking on the class lets only one hook call run at a time across all threads.
		synchronized (ApiUtils.class) {

			ServerManager serverManager = new ServerManager(context);
			Server server = serverManager.getSelectedServer();
			URL url = new URL(server.protocol + server.ip + ":" + server.port + urlString);
			HttpURLConnection postConnection = getPostHttpUrlConnection(url, server.https);

			JSONObject jsonBody = new JSONObject();
			jsonBody.put("timeRecorded", recordingDetails.timeRecorded);
			jsonBody.put("packageName", recordingDetails.packageName);
			jsonBody.put("device", recordingDetails.device.toJsonObject());

			postConnection.setRequestMethod("POST");
			postConnection.setConnectTimeout(29000);
			HttpURLConnection.setFollowRedirects(true);
			postConnection.setRequestProperty("Content-length", String.valueOf(jsonBody.toString().length()));
			postConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			postConnection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows 98; DigExt)");
			postConnection.setRequestProperty("Authorization", "JWT " + recordingDetails.token);
			postConnection.setDoInput(true);
			postConnection.setDoOutput(true);
			OutputStream outStream = null;
			DataOutputStream dataOut = null;
			outStream = postConnection.getOutputStream();
			dataOut = new DataOutputStream(outStream);
			dataOut.writeBytes(jsonBody.toString());
			dataOut.close();
			outStream.close();

			ServerResponse responseObj;
			String response = "";
			int responseCode = ApiUtils.getResponseCode(postConnection);
			// On any status other than 200, the body comes from the error stream. Its lines are
			// joined with no separators between them.
			if (responseCode != 200) {
				InputStream errorStream = postConnection.getErrorStream();
				InputStreamReader inputStreamReader = new InputStreamReader(errorStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					response = response.concat(line);
				}
				bufferedReader.close();
				inputStreamReader.close();
				errorStream.close();

				Log.i("LorveDex", "response: " + response);
				String displayMessage;
				String displayTitle = null;
				// A JSON error body supplies the message through getResponseMessage() and an
				// optional "title". Any other body falls back to the HTTP reason phrase, with no
				// title.
				if (isJsonResponse(response)) {
					JSONObject jsonResponse = new JSONObject(response);
					displayMessage = getResponseMessage(jsonResponse);
					if(jsonResponse.has("title")) {
						JSONObject jObject = new JSONObject(response);
						displayTitle = jObject.getString("title");
					}
				} else {
					displayMessage = postConnection.getResponseMessage();
				}

				ServerResponseBuilder serverResponseBuilder = new ServerResponseBuilder(context);
				serverResponseBuilder.setSuccess(false);
				serverResponseBuilder.setMessage(displayMessage);
				serverResponseBuilder.setTitle(displayTitle);
				serverResponseBuilder.setResponseCode(responseCode);
				responseObj = serverResponseBuilder.build();
			} else {
				InputStream responseStream = null;
				BufferedReader reader = null;

				responseStream = postConnection.getInputStream();
				InputStreamReader inputStreamReader = new InputStreamReader(responseStream);
				reader = new BufferedReader(inputStreamReader);
				String line;
				while ((line = reader.readLine()) != null) {
					response = response.concat(line);
				}
				reader.close();
				inputStreamReader.close();
				responseStream.close();

				// A 200 body must be JSON matching UserAllowance. It is stored on the current user
				// before a success response with null message and title is returned.
				UserAllowance mUserAllowance = new Gson().fromJson(response, UserAllowance.class);
				GBUserManager.getInstance().getUser().updateUserAllowance(mUserAllowance, context);
				responseObj = new ServerResponse(true, null, null);
			}
			return responseObj;
		}
	}

	/**
	 * An id of "validationerror" in any letter case takes the first entry of "data". For example,
	 * {"id":"ValidationError","data":["Name required"]} gives "Name required". Any other id uses
	 * "message", and a missing key throws JSONException.
	 */
	public static String getResponseMessage(JSONObject response) throws JSONException {
		String errorMessage;
		if (response.getString("id").toLowerCase().equals("validationerror")) {
			errorMessage = response.getJSONArray("data").getString(0);
		} else {
			errorMessage = response.getString("message");
		}
		return errorMessage;
	}

	/**
	 * Makes one retry after an IOException. A second failure propagates to the caller.
	 */
	public static int getResponseCode(HttpURLConnection connection) throws IOException {
		int code;
		try {
			code = connection.getResponseCode();
		} catch (IOException e) {
			// On failure, query the response code a second time
			code = connection.getResponseCode();
		}
		return code;
	}

	/**
	 * Only a JSON object counts. "[1]" or plain text returns false.
	 */
	public static boolean isJsonResponse(String response) {
		try {
			new JSONObject(response);
		} catch (JSONException ex) {
			return false;
		}
		return true;
	}

	/**
	 * Works like the error branch of triggerRecordingHook() but without a title. It swallows JSON
	 * and IO errors and returns null when either occurs.
	 */
	public static String getErrorMessage(String response, HttpURLConnection connection) {
		String errorMessage = null;
		Log.i("LorveDex", "response: " + response);
		try {
			if (isJsonResponse(response)) {
				JSONObject jsonResponse = new JSONObject(response);
				errorMessage = getResponseMessage(jsonResponse);
			} else {
				errorMessage = connection.getResponseMessage();
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return errorMessage;
	}

}
