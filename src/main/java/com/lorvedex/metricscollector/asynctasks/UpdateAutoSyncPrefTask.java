/*
 * Sends the new auto-sync preference to the server. The local user allowance is updated only when
 * the post reports success, so the local setting stays unchanged if the server call fails.
 */
package com.lorvedex.metricscollector.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lorvedex.metricscollector.utils.ApiUtils;
import com.lorvedex.metricscollector.utils.GBUserManager;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAutoSyncPrefTask extends AsyncTask<Void, Void, Void>{
    private Context context;
    private Boolean newValue;

    public UpdateAutoSyncPrefTask(Context context, Boolean newValue){
        this.context = context;
        this.newValue = newValue;
    }

    @Override
    protected Void doInBackground(Void... params) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The flag is sent as the string "true" or "false", not as a JSON boolean.
            jsonObject.put("autosync", newValue.toString());
            boolean success = ApiUtils.postRequest(context, "/v1/users/updateAutoSync", jsonObject);

            if(success){
                GBUserManager.getInstance().getUser().getUserAllowance().updateAutosyncPreference(newValue, context);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
