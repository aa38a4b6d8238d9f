/*
 * Receives zipping and upload progress, sync state changes, server responses and each kind of
 * failure from Uploader; the updatePercent values are byte counts, not percentages.
 */
package com.lorvedex.upload.listeners;

import okhttp3.Response;

import com.lorvedex.upload.session.SyncConstants.SyncState;

import java.io.File;

public interface UploadCallback {
    void updatePercent(long progress);
    void initializeZipping(long total);
    void initializeSyncing(long total);
    void syncState(SyncState state);
    void serverResponse(Response response);
    void serverRejectedSession(File dir);
    void serverError(int code);
    void syncingLibInternalError(String message);
}
