/*
 * Registers a new account by POSTing the user's email, password, confirmation and names to the
 * selected server's /v1/auth/register endpoint, adding a device id when one is available.
 * doInBackground runs off the UI thread, performs the request and records the outcome in the
 * loginSuccessful, abuseFlag and failureMessage fields. onPostExecute then hands those three
 * values to the listener on the UI thread. The parent activity supplies both the server selection
 * and the localized error strings, so it must stay usable until the task finishes.
 */
package com.lorvedex.metricscollector.threads;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.interfaces.AccountRegisterListener;
import com.lorvedex.metricscollector.utils.ApiUtils;
import com.lorvedex.metricscollector.utils.DeviceId;
import com.lorvedex.metricscollector.utils.Server;
import com.lorvedex.metricscollector.utils.ServerManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Class that registers a new user account with the server
 */
public class RegisterAccountThread extends AsyncTask<Void, Void, Void> {

    private AccountRegisterListener listener;
    private String email;
    private String password;
    private String confirmPassword;
    private String firstName;
    private String lastName;
    private String deviceId;
    /**
     * Result fields are written only by doInBackground and read by onPostExecute, which AsyncTask
     * runs after the background work completes.
     */
    private String failureMessage;
    private boolean loginSuccessful;
    private boolean abuseFlag;
    /**
     * Used from the background thread as well, for server lookup and string resources.
     */
    private Activity parentActivity;

    /**
     * Constructor for RegisterAccountThread
     *
     * @param listener        AccountRegisterListener to receive callbacks
     * @param email           Email address of user
     * @param password        Password
     * @param confirmPassword Password confirmation
     * @param firstName       First name
     * @param lastName        Last name
     * @param parentActivity  Calling activity
     */
    public RegisterAccountThread(AccountRegisterListener listener, String email, String password,
                                 String confirmPassword, String firstName, String lastName, Activity parentActivity) {

        this.listener = listener;
        this.email = email;
        this.password = password;
        this.confirmPassword = confirmPassword;
        this.firstName = firstName;
        this.lastName = lastName;
        // The device id is fetched once, on the thread that constructs the task. It must not be
        // null, because isEmpty is called on it later. An empty value keeps the deviceId field out
        // of the request body.
        deviceId = new DeviceId().get();
        this.parentActivity = parentActivity;
    }

    @Override
    protected Void doInBackground(Void... temp) {

        // Naming the worker thread after the class makes this task identifiable in thread dumps
        // and logs.
        Thread.currentThread().setName(this.getClass().getSimpleName());

        // Results are reset on each run, so the listener gets a failure with no abuse flag unless
        // a branch below sets otherwise. On success the message keeps this default but is paired
        // with loginSuccessful set to true.
        failureMessage = "Unknown error";
        loginSuccessful = false;
        abuseFlag = false;
        HttpURLConnection conn = null;

        try {
            Server server = new ServerManager(parentActivity).getSelectedServer();
            // The URL is built by plain concatenation, so server.protocol must already include the
            // "://" separator, giving protocol + host + ":" + port + path.
            URL url = new URL(server.protocol + server.ip + ":" + server.port + "/v1/auth/register");
            conn = ApiUtils.getPostHttpUrlConnection(url, server.https);
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Initial capacity 5 covers the mandatory fields; the optional device id grows the
            // list to 6.
            List<Pair<String, String>> postData = new ArrayList<>(5);
            postData.add(new Pair<>("username", email));
            postData.add(new Pair<>("password", password));
            postData.add(new Pair<>("confirmPassword", confirmPassword));
            postData.add(new Pair<>("firstName", firstName));
            postData.add(new Pair<>("lastName", lastName));

            if (!deviceId.isEmpty()) {
                postData.add(new Pair<>("deviceId", deviceId));
            }

            // The body is written and the streams closed before connect() and reading the status.
            // Closing the writer flushes the encoded form data.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            String postDataString = ApiUtils.formatHttpsValues(postData);
            writer.write(postDataString);

            writer.flush();
            writer.close();
            os.close();

            conn.connect();

            String responseText = "";
            int status = ApiUtils.getResponseCode(conn);
            switch (status) {
                // Only 200 counts as success; the body is read to the end but not parsed.
                case HttpURLConnection.HTTP_OK:
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    String line;
                    while ((line = br.readLine()) != null) {
                        responseText += line;
                    }
                    br.close();

                    loginSuccessful = true;
                    break;
                // Bad request and unauthorized replies carry a JSON body on the error stream, and
                // its message becomes the failure text. The abuse field is optional and stays
                // false when absent. A non-JSON body or a missing message throws, which the
                // general catch turns into the unknown error string.
                case HttpURLConnection.HTTP_BAD_REQUEST:
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    while ((line = br.readLine()) != null) {
                        responseText += line;
                    }
                    br.close();

                    JSONObject jsonData = new JSONObject(responseText);
                    failureMessage = jsonData.getString("message");
                    if (jsonData.has("abuse")) {
                        abuseFlag = jsonData.getBoolean("abuse");
                    }

                    Log.e("MetricsCollector", "Register account failed. Server returned - " + status + ":" + responseText);
                    break;
                // Both 500 and 503 report a generic server error string rather than anything from
                // the body.
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                case 503:
                    failureMessage = parentActivity.getString(R.string.server_error);
                    Log.e("MetricsCollector", "Register account failed. Server returned - " + status + ":" + failureMessage);
                    break;
                default:
                    failureMessage = parentActivity.getString(R.string.unknown_status_code);
                    Log.e("MetricsCollector", "Register account failed. Server returned - " + status + ":" + failureMessage);
            }

        } catch (IOException e) {
            // IOException covers connection, write and read failures and is reported as no
            // connectivity. It must stay ahead of the general Exception handler to be reached.
            e.printStackTrace();
            failureMessage = parentActivity.getString(R.string.no_internet_connection);
        } catch (Exception e) {
            // Anything else, such as a JSON parsing error, falls back to the unknown error string.
            e.printStackTrace();
            failureMessage = parentActivity.getString(R.string.unknown_error);
        } finally {
            // conn stays null when the failure happens before the connection object exists, for
            // example while building the URL.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void temp) {
        // Runs on the UI thread after doInBackground, so the listener sees all three result fields
        // as last set there.
        listener.accountRegistered(loginSuccessful, abuseFlag, failureMessage);
    }
}
