/*
 * Logs in to a server by POSTing email and password as a form to its /auth/local endpoint, keeping
 * the returned token on success or a readable failure message otherwise. Callers check login's
 * boolean result, then read getToken or getFailureMessage. Neither field is cleared between calls,
 * so after a success failureMessage may still hold an earlier text.
 */
package com.lorvedex.metricscollector.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GBLoginAuthenticator {

	private String failureMessage;
	
	private String token;

	public String getToken() {
		return token;
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	
	public String getFailureMessage() {
		return failureMessage;
	}
	public void setFailureMessage(String failureMessage) {
		this.failureMessage = failureMessage;
	}
	
	public boolean login (Server server, String email, String password) {
		String loginUrl = server.protocol + server.ip + ":" + server.port + "/auth/local";
		boolean bLoggedIn = false;
		try {
			HttpClient httpClient = new DefaultHttpClient();
	        HttpPost request = new HttpPost(loginUrl);
	        List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("email", email));
	        nameValuePairs.add(new BasicNameValuePair("password", password));
	        request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        HttpResponse response = httpClient.execute(request);
	        String result = null;
	        if (response.getEntity() != null)
	        	result = EntityUtils.toString(response.getEntity());
	        switch (response.getStatusLine().getStatusCode()) {
	        case 200 :
	        	// A 200 body without a token key throws here and ends in the generic catch as
	        	// "Unknown error", leaving bLoggedIn false.
	        	JSONObject tokenObj = new JSONObject(result);
	            token = tokenObj.getString("token");
	            bLoggedIn = true;
	        	break;
	        case 401 :
	        	JSONObject jSonFailureMessage = new JSONObject(result);
	        	failureMessage = jSonFailureMessage.getString("message");
	        	break;
	        case 503 :
	        case 500 :
	        	failureMessage = "Server Error";
	        	break;
	        default :
	        	failureMessage = "Unknown status code";
	        }
	    } catch (ClientProtocolException e) {
	        // ClientProtocolException is a subclass of IOException, so it must be caught first to
	        // keep its own message.
	        e.printStackTrace();
	        failureMessage = "Connection Failed";
	    } catch (IOException e) {
	        e.printStackTrace();
	        failureMessage = "IO Error";
	    } catch (Exception e) {
	    	// Also catches JSONException from either parse and any runtime exception.
	    	e.printStackTrace();
	    	failureMessage = "Unknown error";
	    }
		return bLoggedIn;
	}
}
