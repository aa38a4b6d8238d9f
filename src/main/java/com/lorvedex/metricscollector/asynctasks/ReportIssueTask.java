/*
 * Sends the server a support issue that lists session archives the server rejected. On a
 * background thread it builds the body from a string resource followed by one line per file, adds
 * a subject, the current user's account name and a fixed sender label to a JSON object, and posts
 * it to the issue endpoint.
 */
package com.lorvedex.metricscollector.asynctasks;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.utils.ApiUtils;
import com.lorvedex.metricscollector.utils.GBUserManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportIssueTask extends AsyncTask<Void, Void, Void>{
    private Context context;
    private ArrayList<File> rejectedSessionList;

    public ReportIssueTask(Context context, ArrayList<File> zipFiles) {
        this.context = context;
        this.rejectedSessionList = zipFiles;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String username = GBUserManager.getInstance().getUser().getUserPlayAccount();
		Resources res = context.getResources();
        String body = res.getString(R.string.server_rejected_session_body)+"<br>";
        // Each name gets ".zip" appended and a "<br>" break, so a file named "a" adds "a.zip<br>".
        // An empty list leaves only the intro line.
        for(File zipFile : rejectedSessionList){
            body = body.concat(zipFile.getName()+".zip" + "<br>");
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("subject", res.getString(R.string.server_rejected_session_subject));
            jsonObject.put("user", username);
            jsonObject.put("body", body);
            jsonObject.put("from", "desktop app");
			// The post sits inside the try block, so a JSONException from any put skips the
			// request entirely.
			ApiUtils.postRequest(context, "/v1/support/issue", jsonObject);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return null;
    }
}
