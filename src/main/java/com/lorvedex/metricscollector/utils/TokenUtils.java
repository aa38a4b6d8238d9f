/*
 * Saves and reads one token string in a private SharedPreferences file under "tokenID". A null
 * token is not saved and leaves any earlier value in place. Reading before any save returns the
 * empty string.
 */
package com.lorvedex.metricscollector.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class TokenUtils {

    public static void saveToken(Context ctx, String token) {
        if (token != null) {
            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences settings = ctx.getSharedPreferences("lorvedexTokenIdFile", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("tokenID", token);
            // commit blocks until the write finishes, unlike apply.
            editor.commit();
        }
    }

    public static String getTokenFromPreferences(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences("lorvedexTokenIdFile", 0);
        return settings.getString("tokenID", "");
    }
}
