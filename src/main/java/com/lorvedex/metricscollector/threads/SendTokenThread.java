package com.lorvedex.metricscollector.threads;

import android.os.Build;
import android.util.Pair;

import com.lorvedex.metricscollector.utils.ApiUtils;
import com.lorvedex.metricscollector.utils.GBUserManager;
import com.lorvedex.metricscollector.utils.NoSSLv3SocketFactory;
import com.lorvedex.metricscollector.utils.Server;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts the purchase token, account and SKU once as form values on its own thread. The result is
 * discarded and failures are only printed.
 */
public class SendTokenThread extends Thread {

	private String sku, userToken, playAccount;

	public SendTokenThread(String playAccount, String userToken, String sku) {
		this.playAccount = playAccount;
		this.userToken = userToken;
		this.sku = sku;
	}

	@Override
	public void run() {
		sendPost();
	}

	private boolean sendPost() {
		boolean result = false;
		try {
			// The token goes to the server the user logged in to.
			Server server = GBUserManager.getInstance().getServer();
			URL url = new URL(server.protocol + server.ip + ":" + server.port + "/api/users/purchaseToken");
			HttpURLConnection urlConnection = ApiUtils.getPostHttpUrlConnection(url, server.https);

			// On KitKat and older, the connection's socket factory is wrapped in
			// NoSSLv3SocketFactory.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && urlConnection instanceof HttpsURLConnection)
				((HttpsURLConnection) urlConnection).setSSLSocketFactory(new NoSSLv3SocketFactory(((HttpsURLConnection) urlConnection).getSSLSocketFactory()));

			urlConnection.setReadTimeout(2000);
			urlConnection.setConnectTimeout(3000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(3);
			params.add(new Pair<String, String>("token", userToken));
			params.add(new Pair<String, String>("user", playAccount));
			params.add(new Pair<String, String>("sku", sku));
			
			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(ApiUtils.formatHttpsValues(params));
			writer.flush();
			writer.close();
			os.close();

			urlConnection.connect();

			// Any status other than 200, a timeout or an I/O error makes sendPost return false.
			if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				throw new Exception("Couldn't connect to " + server.ip + "!");
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

}
