package com.lorvedex.metricscollector.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lorvedex.metricscollector.utils.ApiUtils;

public class ExtendTimeoutTask extends AsyncTask<Void, Void, Void> {

    /**
     * 20 * 60 * 1000 = 1,200,000 ms, which is 20 minutes.
     */
    private final long extendTimeoutPeriod = 20*60*1000;
    private Context mContext;

    public ExtendTimeoutTask(Context c) {
        mContext = c;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        long startTime = System.currentTimeMillis();

        // Polls every 10 s until cancelled, so the caller must cancel the task to stop it.
        while(!isCancelled()) {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

            if(System.currentTimeMillis() - startTime > extendTimeoutPeriod) {
                try {
                    ApiUtils.extendTimeoutCall(mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

        }

        return null;
    }
}
