/*
 * Posts one file per call as a multipart form to the configured server URL plus a service path,
 * and blocks until the response arrives. Upload progress from FileRequestBody is converted from
 * bytes to a percentage of the file length before it reaches the UploadListener.
 */
package com.lorvedex.upload.session;

import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.lorvedex.upload.listeners.ByteCountListener;
import com.lorvedex.upload.listeners.UploadListener;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class UploadClient {

   private final OkHttpClient httpClient;
   UploadListener listener;
   SessionInfo sessionInfo;
   String path;

   public UploadClient(UploadConfig info, UploadListener listener, String service_path){
      sessionInfo = new SessionInfo(info.port,
      info.getProtocol(),
      info.getServerName(),
      info.getAddress()
      );

      path = service_path;
      this.listener = listener;

      // Connect and write timeouts are eight minutes each; the read timeout keeps OkHttp's
      // default.
      httpClient = new OkHttpClient.Builder().
          connectTimeout(8, TimeUnit.MINUTES).
          writeTimeout(8, TimeUnit.MINUTES).
          build();
   }

   public Response uploadFile(String formFieldName, final File file) throws IOException {

      // Returns null without sending a request for a null or empty file.
      if (file == null || (file!= null && file.length() == 0)) return null;

      MultipartBody requestBody = new MultipartBody.Builder()
          .setType(MultipartBody.FORM)
          .addPart(Headers.of("Content-Disposition", "form-data; name=\"" + formFieldName + "\"; filename=\"" + file.getName() + "\""),
              new FileRequestBody(file, "application/zip", new ByteCountListener() {
                 @Override
                 public void onBytesRead(long read) {
                    // For example, 2048 bytes of an 8192-byte file gives 25.0 percent.
                    float percent = ((float)read) / ((float)file.length()) * 100;
                    listener.onPercentUpdate(percent,file.length());
                 }
              }))
          .build();

      Request request = new Request.Builder()
          .url(sessionInfo.getServerUrl()+path)
          .post(requestBody)
          .build();

      return httpClient.newCall(request).execute();
   }
}
