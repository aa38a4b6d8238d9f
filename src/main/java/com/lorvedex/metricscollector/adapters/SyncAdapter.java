package com.lorvedex.metricscollector.adapters;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import okhttp3.Response;

import com.lorvedex.metricscollector.utils.Server;
import com.lorvedex.metricscollector.utils.ServerManager;
import com.lorvedex.upload.Uploader;
import com.lorvedex.upload.listeners.UploadCallback;
import com.lorvedex.upload.session.SyncConstants.SyncState;

import java.io.File;
import java.io.IOException;

public class SyncAdapter extends AbstractThreadedSyncAdapter implements UploadCallback {

    ContentResolver contentResolver;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        contentResolver = context.getContentResolver();
    }

    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelySyncs) {
        super(context, autoInitialize, allowParallelySyncs);
        contentResolver = context.getContentResolver();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        String dirIn = Environment.getExternalStorageDirectory() + "/lorvedex/community_data/";
        File dirInFile = new File(dirIn);
        Server server = new ServerManager(getContext()).getSelectedServer();
        Log.i("LorveDex", server.protocol + server.ip + ":" + server.port + "/v1/sessions/sync");
        Uploader uploader = new Uploader(this, dirIn, server.protocol, server.name, server.ip, server.port, "/v1/sessions/sync", "file");
        try {
            uploader.uploadDirectory(dirInFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void serverError(int i) {

    }

    @Override
    public void serverRejectedSession(File file) {

    }

    @Override
    public void serverResponse(Response response) {

    }

    @Override
    public void syncState(SyncState syncState) {

    }

    @Override
    public void updatePercent(long l) {

    }

    @Override
    public void syncingLibInternalError(String s) {

    }

    @Override
    public void initializeSyncing(long l) {

    }

    @Override
    public void initializeZipping(long l) {

    }
}
