/*
 * Keeps one process-wide login state for a server and calls its HTTP API. login posts the
 * credentials as JSON, keeps the returned token and stores it as a cookie for that server. The
 * allowance calls send the token in a JWT Authorization header to URLs keyed by the MD5 of the
 * user's play account, then parse the replies with Gson into the User. Failures are recorded in
 * fields that callers read through getters after a call returns: failureMessage, unauthorized,
 * networkError, abuseFlag and checkAllowanceFailed.
 */
package com.lorvedex.metricscollector.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.dataclasses.MinutesAllowance;
import com.lorvedex.metricscollector.dataclasses.User;
import com.lorvedex.metricscollector.dataclasses.UserAllowance;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class GBUserManager {
	private String token = null;
	/**
	 * These are set true on a 401 or an I/O failure. No method in this class sets them back to
	 * false, so once raised they stay raised for the singleton.
	 */
	private boolean unauthorized = false, networkError = false;
	/**
	 * Starts true, so a check counts as failed until an allowance call succeeds. Only a 200 reply
	 * in checkAllowance or getUserAllowanceFromServer sets it false.
	 */
	private boolean checkAllowanceFailed = true;
	private static GBUserManager instance;
	private static final String TAG = "DashConcurrency";
	private String failureMessage;
	private User user;
	/**
	 * The server of the last successful login, which the token belongs to.
	 */
	private Server server;
	private boolean abuseFlag = false;
	/**
	 * Read once, when the singleton is built. loginServer sends it only when it is non-empty.
	 */
	private String deviceId = new DeviceId().get();
	/**
	 * Atomic, so it can be set and read from different threads. Being logged in also needs a
	 * non-null user; see isUserLoggedIn.
	 */
	private AtomicBoolean  userLoggedIn = new AtomicBoolean(false);

	/**
	 * Lazy singleton. It is synchronized so that concurrent first calls cannot create two
	 * instances.
	 */
	public static synchronized GBUserManager getInstance() {
		if (instance == null) {
			instance = new GBUserManager();
		}
		return instance;
	}
	
	/**
	 * Both conditions are needed, because loginAndGetAllowance nulls the user after a refused
	 * allowance while the flag set by login stays true.
	 */
	public boolean isUserLoggedIn(){
		Log.i(TAG, "Get Logged In: " + (userLoggedIn.get() && getUser() != null));
		return userLoggedIn.get() && getUser() != null;
	}
	
	public void setUserLoggedIn(boolean logedIn){
		Log.i(TAG, "Set Logged In: " + logedIn);
		this.userLoggedIn.set(logedIn);
	}
	
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
	
	public Server getServer() {
		return server;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getFailureMessage() {
		return failureMessage;
	}
	
	public void setFailureMessage(String message) {
		this.failureMessage = message;
	}

	public boolean isUnauthorized() {
		return unauthorized;
	}

	public boolean isNetworkError() {
		return networkError;
	}

	public boolean isCheckAllowanceFailed() {
		return checkAllowanceFailed;
	}

	/**
	 * Returns true only when login and the allowance fetch both succeed. If login fails, the
	 * existing user is left as it was.
	 */
	public boolean loginAndGetAllowance(Server selectedServer, String username, String password, Context context) {
		boolean result = false;
		if(login(selectedServer,username,password,context)) {
			if(this.user == null) {
				user = new User(username);
			} else {
				user.setUserPlayAccount(username);
			}
			result = getUserAllowanceFromServer(context);
			if (!result) {
				// A refused allowance leaves no User behind, so the next check asks the server again.
				user = null;
			}
		}
		return result;
	}

	public boolean isAbuse(){
		return abuseFlag;
	}
	
	public boolean login(Server server, String username, String password, Context context) {
		boolean result = false;
		
		// Cleared first, so a login that fails or throws leaves the state logged out; every early
		// return below keeps it false.
		setUserLoggedIn(false);
		
		if(CookieHandler.getDefault() == null) {
			GenUtils.createCookieManager();
		}
		// Every cookie in the store is removed, each one under the URI of the server now being
		// logged into, not the server of the earlier login.
		if(token != null) {
			//Remove the cookies of the previous token
			// A copy, as removing from the store may change the list it handed out.
			for(HttpCookie cookie : new ArrayList<>(((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies())){
				((CookieManager) CookieHandler.getDefault()).getCookieStore(). remove(ApiUtils.getLorveDexUri(server),cookie);
			}
		}
	
		String accountsUrl = server.protocol + server.ip + ":" + server.port +
				"/v1/auth/login";
		HttpURLConnection connection = null;
		URL authUrl;
		try {
			authUrl = new URL(accountsUrl);
			connection = ApiUtils.getPostHttpUrlConnection(authUrl, server.https);
			result = loginServer(username, password, context, connection);
		} catch (PackageManager.NameNotFoundException | JSONException | MalformedURLException e){
			e.printStackTrace();
			failureMessage = e.getMessage();
			return false;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			failureMessage = context.getString(R.string.server_timeout_message);
			this.networkError = true;
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			failureMessage = context.getString(R.string.server_error_message);
			this.networkError = true;
			return false;
		} finally {
			if (connection != null) connection.disconnect();
		}
		
		userLoggedIn.set(result);
		
		if(result){
			Log.i(TAG, "Logged In");
			// The token cookie is stored under the URI of this same server, which getServer then
			// returns.
			this.server = server;
			// save new token cookie
			((CookieManager) CookieHandler.getDefault()).getCookieStore().add(ApiUtils.getLorveDexUri(server), ApiUtils.getTokenCookie(server, token));
		}
		
		return result;
 	}

	private boolean loginServer(String username, String password, Context context, HttpURLConnection connection)
			throws PackageManager.NameNotFoundException, IOException, JSONException {
		
		// Reset on each attempt, so isAbuse reflects only the latest error reply.
		abuseFlag = false;
		
		connection.setDoInput(true);
		connection.setDoOutput(true);

		connection.setReadTimeout(30 * 1000);
		connection.setConnectTimeout(30 * 1000);
		
		connection.setRequestMethod("POST");
		// setFollowRedirects is static, so it changes the default for every HttpURLConnection
		// created later in the process, not just this one.
		HttpURLConnection.setFollowRedirects(true);
		
		JSONObject root = new JSONObject();
		root.put("username", username);
		root.put("password", password);
		root.put("from", "app");
		root.put("version",context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionCode);
		if(!deviceId.isEmpty())
			root.put("deviceId",deviceId);

		// The length counts UTF-8 bytes, not characters; for example, a "é" in the password adds
		// two bytes for one character.
		connection.setRequestProperty("Content-length", String.valueOf(root.toString().getBytes("UTF-8").length));
		connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows 98; DigExt)");

		OutputStream os = connection.getOutputStream();
		DataOutputStream writer = new DataOutputStream(os);
		writer.write(root.toString().getBytes("UTF-8"));
		os.close();

		connection.connect();


		String responseJSONString = "";
		boolean result = false;
		int responseCode = ApiUtils.getResponseCode(connection);
		if(responseCode != 200){
			// Only a 401 raises unauthorized; other non-200 codes just set failureMessage. The
			// error stream can be null, and then the message is built from an empty body.
			if(responseCode == 401)
				unauthorized = true;
			InputStream is = connection.getErrorStream();
			if (is != null) {
				InputStreamReader tmp = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(tmp);
				try {
					for (String line; (line = br.readLine()) != null;) {
						responseJSONString = responseJSONString.concat(line);
					}
					JSONObject responseJSONObj = new JSONObject(responseJSONString);
					// abuse is read only when the key exists, so an error body without it keeps
					// the false set at the start.
					if(responseJSONObj.has("abuse"))
						abuseFlag = responseJSONObj.getBoolean("abuse");
				} finally {
					br.close();
					tmp.close();
					is.close();
				}
			}
			failureMessage = ApiUtils.getErrorMessage(responseJSONString,connection);
		} else {
			InputStream is = connection.getInputStream();
			InputStreamReader tmp = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(tmp);

			for (String line; (line = br.readLine()) != null;) {
				responseJSONString = responseJSONString.concat(line);
			}
			JSONObject responseJSONObj = new JSONObject(responseJSONString);
			// getString throws JSONException when token is absent, and login then reports it as a
			// failure.
			token = responseJSONObj.getString("token");

			br.close();
			tmp.close();
			is.close();
			result = true;
		}

		connection.disconnect();
		return result;
	}

	/*
	 * Minutes allowance URL in the form <protocol><ip>:<port>/v1/usage/minutes/md5(user_play_account).
	 * The outcome is left in checkAllowanceFailed, failureMessage, networkError and the user's
	 * minutes allowance.
	 */
	public void checkAllowance(Context context) {
		// Uses the server currently selected in ServerManager, not the one recorded by login, but
		// still sends the stored token.
		Server selectedServer = new ServerManager(context).getSelectedServer();
		if (user == null || selectedServer == null) {
			// No failureMessage is set on this path, so the message from an earlier call remains.
			checkAllowanceFailed = true;
			return;
		}
		String minutesUrl = selectedServer.protocol + selectedServer.ip + ":" + selectedServer.port +
				"/v1/usage/minutes/" + PlayAccountUtil.md5ApacheCommonsCodec(user.getUserPlayAccount());
		try {
			HttpURLConnection urlConnection = ApiUtils.getPostHttpUrlConnection(new URL(minutesUrl), selectedServer.https);
			urlConnection.setReadTimeout(30 * 1000);
			urlConnection.setConnectTimeout(30 * 1000);
			urlConnection.setRequestProperty("Authorization", "JWT " + token);
			int responseCode = ApiUtils.getResponseCode(urlConnection);
			// For any non-200 code the body is read from the error stream, so its JSON can feed
			// getErrorMessage.
			InputStream is = responseCode == HttpURLConnection.HTTP_OK ? urlConnection.getInputStream() : urlConnection.getErrorStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			String jsonResponse = "";
			for (String line; (line = in.readLine()) != null;) {
				jsonResponse += line;
			}
			in.close();
			if (responseCode == 401)
				unauthorized = true;
			if (responseCode != HttpURLConnection.HTTP_OK) {
				failureMessage = ApiUtils.getErrorMessage(jsonResponse, urlConnection);
				checkAllowanceFailed = true;
			} else {
				// On a 200 the whole body is parsed as a MinutesAllowance and attached to the
				// current user.
				user.setUserMinAllowance(new Gson().fromJson(jsonResponse, MinutesAllowance.class));
				checkAllowanceFailed = false;
			}
			urlConnection.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
			failureMessage = context.getString(R.string.server_error_message);
			this.networkError = true;
			checkAllowanceFailed = true;
		}
	}

	/*
	 * Allowance URL in the form <protocol><ip>:<port>/v1/usage/allowance/md5(user_play_account)
	 */
	public boolean getUserAllowanceFromServer(Context context) {
		// Same request shape as checkAllowance but against the allowance endpoint, and this method
		// also returns the outcome.
		ServerManager serverManager = new ServerManager(context);
		Server selectedServer = serverManager.getSelectedServer();

		if (user != null && selectedServer != null) {
			String userPlayAccount = user.getUserPlayAccount();
			final String accountsUrl = selectedServer.protocol + selectedServer.ip + ":" + selectedServer.port +
					"/v1/usage/allowance/" +
					PlayAccountUtil.md5ApacheCommonsCodec(userPlayAccount);

			HttpURLConnection urlConnection = null;
			boolean result = false;
			Log.d("Checking Minutes", "Connecting...");
			int responseCode;
			try {
				urlConnection = ApiUtils.getPostHttpUrlConnection(new URL(accountsUrl), selectedServer.https);
				urlConnection.setReadTimeout(30 * 1000);
				urlConnection.setConnectTimeout(30 * 1000);

				urlConnection.setRequestProperty("Authorization", "JWT " + token);
				urlConnection.connect();
				
				responseCode = ApiUtils.getResponseCode(urlConnection);
				BufferedReader in = null;
				if (responseCode == HttpURLConnection.HTTP_OK) {
					in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				} else {
					// Read the error body
					in = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
				}
				String line;
				String jsonResponse = "";
				while ((line = in.readLine()) != null) {
					jsonResponse += line;
				}

				// A non-200 reply returns false without setting checkAllowanceFailed, so that flag
				// keeps its previous value.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					failureMessage = ApiUtils.getErrorMessage(jsonResponse,urlConnection);
					Log.e("Lorvedex1", "Received unexpected response from server: " + responseCode);
				} else {
					Log.d("Checking Minutes", "Connected");
					Gson gson = new Gson();
					UserAllowance userAllowance = gson.fromJson(jsonResponse, UserAllowance.class);
					user.updateUserAllowance(userAllowance,context);
					result = true;
					checkAllowanceFailed = false;
				}
				if (in != null) in.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				failureMessage = e.getMessage();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				failureMessage = context.getString(R.string.server_error_message);
				this.networkError = true;
				return false;
			}

			if (urlConnection != null) urlConnection.disconnect();
			return result;
		}
		// Without a user or a selected server nothing is sent, and failureMessage is left
		// unchanged.
		return false;
	}

}
