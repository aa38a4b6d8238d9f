package com.lorvedex.metricscollector.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorvedex.metricscollector.dataclasses.MinutesAllowance;
import com.lorvedex.metricscollector.interfaces.MinAllowanceListener;
import com.lorvedex.metricscollector.utils.GBUserManager;

/**
 * Refreshes the user's minute allowance off the UI thread and reports to the listener on the UI
 * thread.
 */
public class CheckMinAllowanceTask extends AsyncTask<Void, Void, Void> {
    private MinutesAllowance allowance;
    private MinAllowanceListener listener;
    private boolean netException;
    private boolean unauthorized;
    private Context context;
    private boolean onResume;

    /**
     * Same as passing onResume = false.
     */
    public CheckMinAllowanceTask(MinAllowanceListener listener, Context context) {
        this.listener = listener;
        netException = false;
        unauthorized = false;
        this.context = context;
        onResume = false;
    }

    public CheckMinAllowanceTask(MinAllowanceListener listener, Context context, boolean onResume) {
        this.listener = listener;
        this.netException = false;
        this.unauthorized = false;
        this.context = context;
        this.onResume = onResume;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        GBUserManager.getInstance().checkAllowance(context);

        // These reads depend on the state that checkAllowance just left in the singleton, so they
        // must come after it.
        allowance = GBUserManager.getInstance().getUser().getUserMinAllowance();
        unauthorized = GBUserManager.getInstance().isUnauthorized();
        netException = GBUserManager.getInstance().isNetworkError();
        Log.i("CheckMinAllowanceTask", "Done");
        Log.i("CheckMinAllowanceTask", "Unauthorized: " + unauthorized + " netException: " + netException);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // The resume callback gets only the unauthorized flag. The allowance and the network error
        // are dropped on that path.
        if(onResume) {
            listener.userUpdatedAfterResume(unauthorized);
        } else {
            listener.checkAllowanceCompleted(allowance, netException, unauthorized);
        }
    }
}
