/*
 * Drives AccountManager flows for this app's account type from an activity: adding an account,
 * fetching a token for a chosen account, and logging out. Each request stores its listener, and
 * for fetches its account, in single fields, so a newer request replaces them. The OnAuthCompleted
 * callback then adds, renames or updates the account according to flags in the result bundle. It
 * saves the account name to preferences and notifies the last stored listener.
 */
package com.lorvedex.metricscollector.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.interfaces.GBLoginListener;
import com.lorvedex.metricscollector.utils.PlayAccountUtil;

import java.io.IOException;

public class AuthenticationHandler {

    private AccountManager mAccountManager;
    private Activity parentActivity;
    private GBLoginListener listener;
    private static final String TAG = "LorveDexAuthHandler";
    /**
     * The account of the latest token fetch, or the one just added or renamed; OnAuthCompleted
     * reads and replaces it.
     */
    private Account account;

    public AuthenticationHandler(Activity parent, AccountManager mAccountManager) {
        this.parentActivity = parent;
        this.mAccountManager = mAccountManager;
    }

    /**
     * Matches names ignoring case and acts on the first match. It clears that account's cached
     * token and password but leaves the account registered, and returns null when nothing matches.
     */
    public Account logout(String playAccountName) {
        String accountType = parentActivity.getString(R.string.authenticator_account_type);
        Account accounts[] = mAccountManager.getAccountsByType(accountType);

        for (int i = 0; i < accounts.length; i++) {
            if (accounts[i].name.equalsIgnoreCase(playAccountName)) {

                mAccountManager.setAuthToken(accounts[i], "Default Account", null);
                mAccountManager.clearPassword(accounts[i]);

                return accounts[i];
            }
        }

        return null;
    }

    public void addAccount(GBLoginListener listener) {

        // The callbacks report only through the listener field, so with no listener the request is
        // not started.
        if (listener == null) {
            return;
        }

        this.listener = listener;
        Log.d("LorveDex", "Add Acc");
        // The authenticator answers with a login intent. AccountManager starts it because an
        // activity is passed, and the outcome arrives in OnAuthCompleted.
        mAccountManager.addAccount(parentActivity.getString(R.string.authenticator_account_type), "Default Account", null, new Bundle(),
                parentActivity, new OnAuthCompleted(), new Handler(new OnError()));
    }

    public void startAuthTokenFetch(Account selectedAccount, GBLoginListener listener, boolean blah) {

        if (listener == null || selectedAccount == null) {
            return;
        }

        this.listener = listener;
        this.account = selectedAccount;
        Log.d("LorveDex", "Start Auth");
        mAccountManager.getAuthToken(selectedAccount, "Default Account", new Bundle(), parentActivity, new OnAuthCompleted(),
                new Handler(new OnError()));
    }

    /**
     * Remembers the account so OnAuthCompleted can rename it or replace its password. A null
     * argument returns without any callback.
     */
    public void startAuthTokenFetch(Account selectedAccount, GBLoginListener listener) {

        if (listener == null || selectedAccount == null) {
            return;
        }

        this.listener = listener;
        this.account = selectedAccount;
        Bundle options = new Bundle();
        Log.d("LorveDex", "Start Auth");
        mAccountManager.getAuthToken(selectedAccount, "Default Account", options, parentActivity, new OnAuthCompleted(), new Handler(new OnError()));
    }

    /**
     * Canceled, IO and authenticator errors report failure to the listener. If the bundle
     * carries neither flag, nothing is stored and success is reported for the remembered account.
     */
    private class OnAuthCompleted implements AccountManagerCallback<Bundle> {

        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            Log.d("OnAuthCompleted", "Running");

            Bundle b;

            try {
                Log.d("OnAuthCompleted", "Before Get Result");
                // The three exceptions below each report failure and return before anything is
                // stored.
                b = result.getResult();
                Log.d("OnAuthCompleted", "After Get Result");
            } catch (OperationCanceledException e) {
                e.printStackTrace();
                listener.onLoginFailure();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                listener.onLoginFailure();
                return;
            } catch (AuthenticatorException e) {
                e.printStackTrace();
                listener.onLoginFailure();
                return;
            }

            Log.d("LorveDex", "LorveDexAuthHandler> finishLogin");
            // Adding: registers the bundle's account with its password and token, and makes it the
            // remembered account. The token type falls back to "Default Account".
            if (b.getBoolean("IS_ADDING_ACCOUNT", false)) {
                Log.d("LorveDex", "LorveDexAuthHandler> finishLogin > addAccountExplicitly");

                // Add the account
                String name = b.getString(AccountManager.KEY_ACCOUNT_NAME);
                String pass = b.getString("USER_PASS");
                String authTokenType = b.getString("authenticator_types", "Default Account");
                String authToken = b.getString(AccountManager.KEY_AUTHTOKEN);
                String accountType = b.getString(AccountManager.KEY_ACCOUNT_TYPE);

                final Account account = new Account(name, accountType);

                mAccountManager.addAccountExplicitly(account, pass, null);
                mAccountManager.setAuthToken(account, authTokenType, authToken);

                Log.d("AddAccComplete", "Added new account " + account.name + ", fetching");
                AuthenticationHandler.this.account = account;

            } else if (b.getBoolean("IS_CONFIRMING_ACCOUNT", false)) {
                String name = b.getString(AccountManager.KEY_ACCOUNT_NAME);
                String pass = b.getString("USER_PASS");
                String authTokenType = b.getString("authenticator_types", "Default Account");
                String authToken = b.getString(AccountManager.KEY_AUTHTOKEN);
                String accountType = b.getString(AccountManager.KEY_ACCOUNT_TYPE);
                final Account account = new Account(name, accountType);

                // Renaming: the account is registered under its new name, the previously
                // remembered one is removed (removeAccount is used below API 22), and the new
                // account is remembered.
                if (b.getBoolean("IS_RENAMING_ACCOUNT", false)) {
                    //Account's name has changed so now we want to set up a new account that is correct
                    //and remove the old incorrectly named or nameless account
                    Log.d("LorveDex", "LorveDexAuthHandler> finishLogin > AccountEdited");

                    mAccountManager.addAccountExplicitly(account, pass, null);
                    mAccountManager.setAuthToken(account, authTokenType, authToken);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        mAccountManager.removeAccountExplicitly(AuthenticationHandler.this.account); //For 22+
                        Log.d("AddAccComplete", "Added edited account v22+ " + account.name);
                    } else {
                        mAccountManager.removeAccount(AuthenticationHandler.this.account, null, new Handler(new OnError()));
                        Log.d("AddAccComplete", "Added edited account v21- " + account.name);
                    }

                    AuthenticationHandler.this.account = account;
                } else {
                    Log.d("LorveDex", "LorveDexAuthHandler> finishLogin > setPassword");
                    // Not renaming: the remembered account keeps its name and only its password is
                    // replaced.
                    mAccountManager.setPassword(AuthenticationHandler.this.account, pass);
                }
            }

            // Reached on every non-failure path, including when neither flag is set; account here
            // is the field the branches above updated.
            PlayAccountUtil.setDatasetInPreferences(parentActivity, account.name);
            listener.onLoginSuccess();
        }
    }

    public class OnError implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            Log.e("onError", "ERROR");
            // Any message posted here counts as a login failure for the current listener.
            listener.onLoginFailure();

            return false;
        }
    }
}
