package com.lorvedex.metricscollector.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorvedex.metricscollector.utils.ApiUtils;
import com.lorvedex.metricscollector.utils.GBUserManager;

public class LogoutTask extends AsyncTask<Void,Void,Void> {

    Context mActivity = null;

    public LogoutTask(Context context) {
        mActivity = context;
    }

    @Override
    protected Void doInBackground(Void... maps) {

       ApiUtils.logoutCall(mActivity);

        // The local logged-in flag is cleared after the logout call returns. Nothing is reported
        // back to the caller.
        GBUserManager.getInstance().setUserLoggedIn(false);

        Log.i("DashConcurrency", "Logged out");

        return null;
    }

}
