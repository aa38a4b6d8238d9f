/*
 * Collects session directories, zips each one into a timestamped archive under rootPath/zipped,
 * then posts the archives one by one and records each outcome as a marker file in the session
 * directory. It relies on SessionFiles for sizing, zipping and marker renames, on UploadClient for
 * the HTTP transfer, and reports progress and results to an UploadCallback. It also serves as the
 * UploadListener for both zipping and uploading, turning byte counts and per-file percentages into
 * cumulative byte progress.
 */
package com.lorvedex.upload;

import static com.lorvedex.upload.session.SyncConstants.SESSION_NAME_PATTERN;

import okhttp3.Response;

import com.lorvedex.upload.listeners.UploadCallback;
import com.lorvedex.upload.listeners.UploadListener;
import com.lorvedex.upload.session.SessionArchive;
import com.lorvedex.upload.session.SessionFiles;
import com.lorvedex.upload.session.SyncConstants.SyncState;
import com.lorvedex.upload.session.UploadClient;
import com.lorvedex.upload.session.UploadConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipOutputStream;

public class Uploader implements UploadListener{

   /**
    * Byte totals behind the progress values: totalSize is the unzipped size, parsedBytes counts
    * bytes read while zipping, zippedBytes sums archive sizes, and percentBase holds the bytes of
    * archives already fully uploaded.
    */
   private long totalSize = 0;
   private long parsedBytes = 0;
   private long zippedBytes = 0;
   private long percentBase = 0;

   private UploadConfig uploadConfig;
   private String sessionKey;
   private String rootPath;
   private String formFieldName;
   private UploadCallback callback;

   ArrayList<File> sessionDirs;
   ArrayList<SessionArchive> zippedSessions;

   public Uploader(UploadCallback callback,
                   String path,
                   String protocol,
                   String serverName,
                   String address,
                   int port,
                   String session_key,
                   String form_key) {
      rootPath = path;

      this.callback = callback;

      uploadConfig = new UploadConfig(protocol, serverName, address, port);
      sessionKey = session_key;

      formFieldName = form_key;

      sessionDirs = new ArrayList<File>();
      zippedSessions = new ArrayList<SessionArchive>();
   }

   public boolean uploadDirectory(File dir) throws IOException {
      collectSessionDirs(dir);
      return uploadSessions(sessionDirs);
   }

   /**
    * The parameter hides the field of the same name; only the list passed in is zipped, and that
    * same list is marked NOT_SENT if a transfer throws.
    */
   public boolean uploadSessions(ArrayList<File> sessionDirs) throws IOException {
      SessionFiles files = null;

      File zipDir = new File(rootPath + File.separator + "zipped" + File.separator);
      if(!zipDir.exists()) {
         zipDir.mkdirs();
      }

      files = new SessionFiles(rootPath);
      totalSize = files.totalSize(sessionDirs,false,false,false);

      callback.initializeZipping(totalSize);
      zippedSessions.clear();
      zippedBytes = 0;

      // Every directory is zipped before any upload starts, so initializeSyncing receives the full
      // compressed total first.
      for(File sessionDir : sessionDirs) {
         SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
         File zipFile = new File(zipDir, "Data_" + df.format(new Date()) + ".zip");

         boolean succeeded = false;
         try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // Entry paths are made relative to the session directory's grandparent, which keeps
            // two directory levels in each archive.
            succeeded = files.zipDirectory(sessionDir, sessionDir.getParentFile().getParentFile(), zout, this);
            zout.close();

            // A zip that returns false or throws leaves the directory out of zippedSessions, so it
            // is not uploaded in this call.
            if(!succeeded) continue;
         } catch (IOException e) {
            callback.syncingLibInternalError(e.getMessage());
            e.printStackTrace();
            continue;
         }

         zippedSessions.add(new SessionArchive(sessionDir, zipFile));

         //calculate size of archived files
         zippedBytes += zipFile.length();
      }

      callback.initializeSyncing(zippedBytes);

      UploadClient client = new UploadClient(uploadConfig,this,sessionKey);
      boolean allUploadsSuccessful = true;

      for(SessionArchive sess:zippedSessions){
         //Uploading
         callback.syncState(SyncState.UPLOADING);

         Response response;
         try {
            // A transport failure marks every listed directory NOT_SENT and rethrows, so the
            // remaining archives are not sent.
            response = client.uploadFile(formFieldName, sess.archive);
            callback.serverResponse(response);

         } catch (IOException e) {
            //Cancelling all
            for(File f:sessionDirs){
               SessionFiles.markNotSent(f);
            }
            //Notify the failure to the caller
            throw e;
         }

         //Process each individual session response
         if(response.code() == 500)  {
            //server rejected upload
            SessionFiles.markFailed(sess.directory);
            // A 500 renames SENDING to FAILED, which keeps the directory out of later scans by
            // collectSessionDirs.
            callback.serverRejectedSession(sess.directory);
            allUploadsSuccessful = false;

         }
         else if(response.code() != 200 && response.code() != 504 ){
            //an unspecified eror happened
            SessionFiles.markNotSent(sess.directory);
            // Codes other than 200, 500 and 504 rename SENDING to NOT_SENT; sentOrSendingFilter
            // does not match that name, so a later scan collects the directory again. A 504 is
            // handled the same way as a 200.
            callback.serverError(response.code());
            allUploadsSuccessful = false;

         }
         else{
            //successful uploads
            SessionFiles.markSent(sess.directory);
         }

         //Cleaning up the zip archive
         sess.archive.delete();
      }

      return allUploadsSuccessful;
   }

   /**
    * Recursively adds directories whose names match the session pattern and that hold no SENT,
    * SENDING, RECORDING or FAILED marker; non-matching directories without such markers are
    * searched further.
    */
   private void collectSessionDirs(File dir){
      File[] files = dir.listFiles();
      if(files != null)
         for(File f:files){
            if(f.isDirectory()){
               if( isSessionName(f.getName()) && f.list(SessionFiles.sentOrSendingFilter).length == 0){
                  sessionDirs.add(f);
               }
               else if(f.list(SessionFiles.sentOrSendingFilter).length == 0 ){
                  collectSessionDirs(f);
               }
            }
         }
   }
   private boolean isSessionName(String name){
      return SESSION_NAME_PATTERN.matcher(name).matches();
   }

   /* UploadListener Interface implementations */
   @Override
   public void onPercentUpdate(float percent,long fileLength) {
      // Converts the percentage back to bytes and adds it to the completed files: with percentBase
      // 1000 and a 400-byte file at 50 percent, progress is 1200.
      float readBytes =  percent/100 * fileLength;
      // At 100 percent the whole file length is folded into percentBase, so the progress of the
      // next archive continues from there.
      if(percent>=100){
         callback.updatePercent( (long) (percentBase + readBytes));
         callback.syncState(SyncState.PARSING);
         percentBase = (long) (percentBase + readBytes);
      }
      else{
         callback.updatePercent( (long) (percentBase + readBytes));
      }
   }


   @Override
   public void onBytesRead(long bytes) {
      // Receives chunk lengths from zipDirectory and reports the running total of bytes read
      // during zipping.
      parsedBytes += bytes;
      callback.updatePercent(parsedBytes);
   }


}
