package com.lorvedex.upload.session;

import b.ab;
import b.r;
import b.v;
import b.w;
import b.z;

import com.lorvedex.upload.listeners.ByteCountListener;
import com.lorvedex.upload.listeners.UploadListener;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class UploadClient {

   private final w httpClient;
   UploadListener listener;
   SessionInfo sessionInfo;
   String path;

   public UploadClient(UploadConfig info, UploadListener listener, String service_path){
      sessionInfo = new SessionInfo(info.environment,
      info.getGame(),
      info.getLevel(),
      info.getComment()
      );

      path = service_path;
      this.listener = listener;

      httpClient = new w.a_2().
          a(8, TimeUnit.MINUTES).
          b(8, TimeUnit.MINUTES).
          a();
   }

   public ab uploadFile(String formFieldName, final File file) throws IOException {

      // Null or empty files return null without sending anything.
      if (file == null || (file!= null && file.length() == 0)) return null;

      // The part carries formFieldName and the file's own name as filename, typed application/zip.
      v requestBody = new v.a_2()
          .a(v.e)
          .a(r.a("Content-Disposition", "form-data; name=\"" + formFieldName + "\"; filename=\"" + file.getName() + "\""),
              new FileRequestBody(file, "application/zip", new ByteCountListener() {
                 @Override
                 public void onBytesRead(long read) {
                    // Percent of this file, so 2048 of 8192 bytes gives 25.
                    float percent = ((float)read) / ((float)file.length()) * 100;
                    listener.onPercentUpdate(percent,file.length());
                 }
              }))
          .a();

      // Server URL and path are concatenated as given, with no separator added.
      z request = new z.a_2()
          .a(sessionInfo.getServerUrl()+path)
          .a(requestBody)
          .a();

      return httpClient.a(request).a();
   }
}
