package com.lorvedex.metricscollector.utils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a form to the web service of the server the user signed in to.
 */
public class GBHttpURLConnection {

	/**
	 * True only when the server answers 200; no signed-in server, a timeout or an I/O error give
	 * false.
	 */
	public boolean sendPost(String urlParameters) {
		HttpURLConnection connection = null;
		try {
			Server server = GBUserManager.getInstance().getServer();
			URL url = new URL(server.protocol + server.ip + ":" + server.port + "/v1/premium/survey");
			connection = ApiUtils.getPostHttpUrlConnection(url, server.https);
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(5000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = connection.getOutputStream();
			os.write(urlParameters.getBytes("UTF-8"));
			os.close();
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
