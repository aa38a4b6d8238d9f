package com.lorvedex.metricscollector.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PlayAccountUtil {
	
	  /**
	   * Returns the name of the first "com.google" account, or null when there is none.
	   */
	  public static String getAccountName(Context context) {
	        AccountManager accountManager = AccountManager.get(context);
	        Account[] accounts = accountManager.getAccountsByType("com.google");
	        if (accounts.length > 0)
	            return accounts[0].name;
	        else
	            return null;
	    }
	  
	  /**
	   * Returns the hex form of GenUtils.md5 of the input.
	   */
	  public static String md5ApacheCommonsCodec(String inputValue) {
		  return new String(GenUtils.bytesToHex(GenUtils.md5(inputValue)));
	  }

    /**
     * Function for setting the name for the accout of the GB Account set up in
     * Preferences
     *
     * @param aContext context
     * @param gbAccount Account for the Player
     */
    public static void setDatasetInPreferences(final Context aContext,
                                               final String gbAccount) {
        // The same value is stored under two keys, and play_account is stored in lower case. A
        // null account changes nothing, and commit writes synchronously.
        final String deafultGBAccount = "dataset_name";
        if (gbAccount != null) {
            SharedPreferences.Editor editor = null;
            editor = PreferenceManager.getDefaultSharedPreferences(aContext).edit();
            editor.putString(deafultGBAccount, gbAccount);
            editor.putString("play_account", gbAccount.toLowerCase());
            editor.commit();
        } //if
    } //setDatasetInPreferences()

    /**
     * Retrieve Dataset from preferences
     *
     * @param aContext Context
     * @return dataset name from Preferences
     */
    public static String getDatasetInPreferences(final Context aContext) {
        // When nothing has been stored, the key string "dataset_name" itself is returned.
        final String defaultGBAccount = "dataset_name";
        final String lastDatasetSet = PreferenceManager.getDefaultSharedPreferences(aContext).getString(
                defaultGBAccount, defaultGBAccount);

        return lastDatasetSet;
    } //getDatasetInPreferences()

    /**
     * Retrieve Account from preferences
     *
     * @param aContext Context
     * @return account name from Preferences
     */
    public static String getGBAccountInPreferences(final Context aContext) {
        // Returns "Not available" until setDatasetInPreferences has run with a non-null account.
        final String defaultGBAccount = "Not available";
        final String lastGBAccountSet = PreferenceManager.getDefaultSharedPreferences(aContext).getString(
                "play_account", defaultGBAccount);

        return lastGBAccountSet;
    } //getGBAccountInPreferences
}
