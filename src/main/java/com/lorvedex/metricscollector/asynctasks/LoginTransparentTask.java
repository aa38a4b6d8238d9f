package com.lorvedex.metricscollector.asynctasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.interfaces.TransparentLoginListener;
import com.lorvedex.metricscollector.utils.GBUserManager;
import com.lorvedex.metricscollector.utils.Server;
import com.lorvedex.metricscollector.utils.ServerManager;

public class LoginTransparentTask extends AsyncTask<Void, Void, Void> {

    boolean loginSuccessful = false;
    private Activity activity;
    private TransparentLoginListener listener;
    private boolean onResume;

    public LoginTransparentTask(Activity activity, TransparentLoginListener listener, boolean onResume){
        this.activity = activity;
        this.listener = listener;
        this.onResume = onResume;
    }

    public void transparentLogin(){
        // The account type comes from the authenticator_account_type string resource.
        String authTokenType = activity.getString(R.string.authenticator_account_type);

        AccountManager am = AccountManager.get(activity);
        // Uses the first stored account of that type and its saved password.
        Account retrievedAccount = am.getAccountsByType(authTokenType)[0];
        String retrievedAccountName = retrievedAccount.name;
        String retrievedAccountPass = am.getPassword(retrievedAccount);

        ServerManager sm = new ServerManager(activity, null);
        Server selectedServer = sm.getSelectedServer();

        // With no selected server no login is tried. loginSuccessful stays false, and the listener
        // is still notified.
        if (selectedServer != null){
            Log.d("LorveDex1", "Trying to log in after timeout");
            loginSuccessful = GBUserManager.getInstance().login(selectedServer, retrievedAccountName, retrievedAccountPass, activity.getBaseContext());
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        transparentLogin();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the UI thread and echoes back the onResume flag given at construction.
        listener.transparentLoginFinished(loginSuccessful, onResume);
    }
}
