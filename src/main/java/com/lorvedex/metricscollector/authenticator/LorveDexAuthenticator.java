/*
 * Account authenticator for this app's account type. Adding an account returns an intent for
 * LoginActivity flagged IS_ADDING_ACCOUNT. A token request first uses a cached token, then tries a
 * fresh login with the stored password against the selected server. If both fail, it returns a
 * LoginActivity intent flagged IS_CONFIRMING_ACCOUNT. The remaining operations return null or a
 * fixed answer.
 */
package com.lorvedex.metricscollector.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lorvedex.metricscollector.activities.LoginActivity;
import com.lorvedex.metricscollector.utils.GBUserManager;
import com.lorvedex.metricscollector.utils.Server;
import com.lorvedex.metricscollector.utils.ServerManager;

/**
 * This class is an implementation of AbstractAccountAuthenticator for authenticating LorveDex accounts.
 */
public class LorveDexAuthenticator extends AbstractAccountAuthenticator {

    private static final String TAG = "LorveDexAuthenticator";

    /**
     * Used to reach AccountManager, build LoginActivity intents and perform the password login.
     */
    protected Context mContext;

    public LorveDexAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    // Editing properties is not supported
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse r, String s) {
        return null;
    }

    /**
     * Adds an account of the specified accountType by starting LoginActivity.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {

        Log.d("LorveDex", TAG + "> addAccount");
        final Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("IS_ADDING_ACCOUNT", true);
        // Carrying the response lets the started activity deliver its result back to the
        // AccountManager caller.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        final Bundle resultBundle = new Bundle();
        resultBundle.putParcelable(AccountManager.KEY_INTENT, intent);

        return resultBundle;
    }

    /** Returns the cached token, or logs in again with the stored password,
     * or else asks LoginActivity to confirm the account.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        Log.d("LorveDex", TAG + "> getAuthToken");
        String token = null;
        String password = null;


        AccountManager am = AccountManager.get(mContext);
        // Reads only the cached token for this type; null or empty means falling through to the
        // password login.
        token = am.peekAuthToken(account, authTokenType);

        Log.d("LorveDex", TAG + "> peekAuthToken returned a token: " + !TextUtils.isEmpty(token));
        if (TextUtils.isEmpty(token)) {
            // Attempted only when a password is stored and a server is selected. A failed login or
            // no server leaves the token empty, so the intent path below runs.
            password = am.getPassword(account);
            if (password != null) {
                Log.d("LorveDex", TAG + "> re-authenticating with the existing password");
                ServerManager serverManager = new ServerManager(mContext);
                Server serverObj = serverManager.getSelectedServer();

                if(serverObj != null){
                    boolean success = GBUserManager.getInstance().loginAndGetAllowance(serverObj, account.name, password, mContext);

                    if(success) {
                        token = GBUserManager.getInstance().getToken();
                    }
                }
            }
        }
        // A filled bundle goes straight back to the caller, with no UI.
        if (!TextUtils.isEmpty(token)) {
            final Bundle bundle = new Bundle();
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, token);
            return bundle;
        }
        // Fallback: asks LoginActivity to confirm this named account. The stored password is
        // included whenever one exists, even if logging in with it just failed.
        final Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("ACCOUNT_TYPE", account.type);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("ACCOUNT_NAME", account.name);
        intent.putExtra("IS_CONFIRMING_ACCOUNT", true);


        if (password != null) {
            //We've entered the username and password before, so we can send it through to reduce the amount of
            //data the user needs to enter
            intent.putExtra("USER_PASS", password);
        }
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The same label is returned for every token type.
        return "User Account";
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // This call is used to query whether the Authenticator supports specific features.
        // We always return false (no) for any queries.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }
}
