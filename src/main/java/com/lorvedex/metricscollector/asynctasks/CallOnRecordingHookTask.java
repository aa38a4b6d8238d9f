package com.lorvedex.metricscollector.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.lorvedex.metricscollector.R;
import com.lorvedex.metricscollector.interfaces.OnRecordingListener;
import com.lorvedex.metricscollector.utils.ApiUtils;
import com.lorvedex.metricscollector.utils.GBUserManager;
import com.lorvedex.metricscollector.utils.RecordingDetails;
import com.lorvedex.metricscollector.utils.ServerResponse;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class CallOnRecordingHookTask extends AsyncTask<Void, Void, Void>{

    private OnRecordingListener listener;
    private Context context;

    private String packageName;

    private boolean success = false;
    private String errorTitle;
    private String errorMessage;

    private ServerResponse serverResponse;

    public CallOnRecordingHookTask(OnRecordingListener listener, Context context, String packageName) {
        this.listener = listener;
        this.context = context;
        this.packageName = packageName;
    }

    @Override
    protected Void doInBackground(Void... params) {

        RecordingDetails recordingDetails = new RecordingDetails(GBUserManager.getInstance().getUser().getUserPlayAccount(),
                GBUserManager.getInstance().getToken(), packageName, 0L,
                Build.FINGERPRINT, Build.SERIAL);

        try {
            serverResponse = ApiUtils.triggerRecordingHook("/v1/hooks/on_record/", recordingDetails, context);
            success = serverResponse.isSuccess();

            if (!success) {
                errorTitle = serverResponse.getTitle();
                errorMessage = serverResponse.getMessage();
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            errorTitle = context.getString(R.string.connection_error);
            errorMessage = context.getString(R.string.server_timeout_message);
        } catch (IOException e) {
            e.printStackTrace();
            errorTitle = context.getString(R.string.connection_error);
            errorMessage = context.getString(R.string.server_error_message);
        } catch (Exception e) {
            e.printStackTrace();
            errorTitle = context.getString(R.string.internal_error);
            errorMessage = e.getMessage();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        listener.onRecordingHookResult(success, errorTitle, errorMessage);
    }
}
