package com.lorvedex.metricscollector.asynctasks;

import android.os.AsyncTask;

import com.lorvedex.metricscollector.utils.ApiUtils;

public class SendUsageControlDetails extends AsyncTask<Void, Void, Void> {
    String account;

    public SendUsageControlDetails(String account) {
        this.account = account;
    }


    @Override
    protected Void doInBackground(Void... voids) {
        // Runs the network call off the UI thread. There is no result or callback.
        ApiUtils.sendUsageControlDetails(account);
        return null;
    }
}
