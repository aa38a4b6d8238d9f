/*
 * Zips session directories and tracks each directory's upload state through marker files named
 * SENDING, SENT, NOT_SENT and FAILED, which are created or renamed inside it. The two filters
 * recognise those markers, or the SENT prefix alone, during scans. zipDirectory writes files into
 * an open zip stream, reports bytes to an UploadListener and leaves a SENDING marker in eligible
 * directories. The static mark methods later rename that marker according to the server's answer,
 * and totalSize measures unsent content before zipping.
 */
package com.lorvedex.upload.session;

import com.lorvedex.upload.listeners.UploadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SessionFiles {

   /**
    * Matches marker names by prefix; a directory holding any match is skipped by the directory
    * scans in Uploader and zipDirectory.
    */
   public static FilenameFilter sentOrSendingFilter = new FilenameFilter() {
      @Override
      public boolean accept(File file, String s) {
         return (s.startsWith("SENT") || s.startsWith("SENDING") || s.startsWith("RECORDING") || s.startsWith("FAILED"));
      }
   };

   public static FilenameFilter sentFilter = new FilenameFilter() {
      @Override
      public boolean accept(File file, String s) {
         return s.startsWith("SENT");
      }
   };

   /**
    * Absolute paths collected during zipDirectory calls on this instance.
    */
   private ArrayList<String> zippedDirs;
   private String dataRoot;

   public SessionFiles(String dataRoot){
      this.dataRoot = dataRoot;
      zippedDirs = new ArrayList<String>();
   }

   /**
    * Returns false only when dir cannot be listed, and true otherwise, even if no file was added.
    * Subdirectories whose names start with Processes, or that hold a marker, are skipped, and the
    * recursion shares the same stream, parent and listener.
    */
   public boolean zipDirectory(File dir, File parent, ZipOutputStream output,
                               UploadListener listener) throws IOException {
      byte[] buf = new byte[8192];
      boolean excludeAll = false;
      File[] files = dir.listFiles();
      if (files != null) {
         for(File f : files) {
            if(f.isDirectory()){
               if(!f.getName().startsWith("Processes") && f.list(sentOrSendingFilter).length == 0)
                  zipDirectory(f, parent, output, listener);
            }
            else {
               if(!f.getName().startsWith("NOT_SENT")) {
                  FileInputStream zin = new FileInputStream(f);
                  try {
                  // Entry names are relative to parent: with parent /r/a and file /r/a/b/s/x.csv,
                  // the entry becomes b/s/x.csv.
                  String entryPath =  f.getPath().substring(parent.getPath().length()+1);

                  //Entry names in the archive use forward slashes
                  ZipEntry entry = new ZipEntry(entryPath.replace('\\','/'));
                  output.putNextEntry(entry);

                  int len;
                  while (-1 != (len = zin.read(buf))) {
                     output.write(buf, 0, len);
                     // Reports each chunk length, up to 8192 bytes, as soon as it is written.
                     listener.onBytesRead(len);
                  }

                  } finally {
                     zin.close();
                  }
               }
               else {
                  //this directory holds a NOT_SENT marker, so it gets no SENDING marker below
                  excludeAll = true;
                  // Any file whose name starts with NOT_SENT is never zipped, but restoreNotSent
                  // renames only a file named exactly NOT_SENT in the parent directory.
                  zippedDirs.add(f.getParent());

                  //turn the NOT_SENT marker back into SENDING
                  SessionFiles.restoreNotSent(f.getParentFile());
               }
            }
         }

         //mark this directory as SENDING unless it holds a NOT_SENT marker, has sub-directories other than fbsnapshots,
         //is a snapshot directory itself or is the data directory
         if (!excludeAll && !hasNonSnapshotDir(dir) && !dir.getName().startsWith("fbsnapshots") && !isDataDir(dir, dataRoot)) {
            zippedDirs.add(dir.getAbsolutePath());
            createSendingMarker(dir.getAbsolutePath());
         }

         return true;
      }
      return false;
   }

   /**
    * Recursive size of a directory; subdirectories holding a SENT-prefixed file are skipped unless
    * includeAll is set, and fbsnapshots subdirectories are skipped when excludeSnapshots is set.
    */
   private static final int totalSize(File dir, boolean excludeSnapshots, boolean includeAll, boolean forServerCheck) {
      int size = 0;
      File[] files = dir.listFiles();
      if ( files != null) {
         for (File f : files) {
            if (f.isDirectory()) {
               if (excludeSnapshots && f.getName().startsWith("fbsnapshots")) continue;

               if (includeAll || f.list(sentFilter).length == 0) {
                  size += totalSize(f, excludeSnapshots, includeAll, forServerCheck);
               }
            } else {
               // Skip .DS_Store files when checking for the server
               if(!forServerCheck || !f.getName().contains(".DS_Store"))
               {
                  size += (int) f.length();
               }
            }
            // With forServerCheck, the sum stops as soon as it exceeds 350 bytes, so the result
            // then shows only that the limit was passed.
            if(forServerCheck && size > 350)
               return size;
         }
      }
      return size;
   }

   /**
    * Applies the same rules to each list entry; plain files in the list are counted directly, and
    * Uploader calls this with all flags false.
    */
   public final int totalSize(ArrayList<File> files,boolean excludeSnapshots, boolean includeAll, boolean forServerCheck) {
      int size = 0;
      if ( files != null) {
         for (int i=0, n=files.size(); i<n; i++) {
            if (files.get(i).isDirectory()) {
               if (excludeSnapshots && files.get(i).getName().startsWith("fbsnapshots")) continue;

               if (includeAll || files.get(i).list(sentFilter).length == 0) {
                  size += totalSize(files.get(i), excludeSnapshots, includeAll, forServerCheck);
               }
            } else {
               // Skip .DS_Store files when checking for the server
               if(!forServerCheck || !files.get(i).getName().contains(".DS_Store"))
               {
               size += (int) files.get(i).length();
               }
            }
            if(forServerCheck && size > 350)
               return size;
         }
      }
      return size;
   }

   //Tells whether dir has a sub-directory other than fbsnapshots
   private boolean hasNonSnapshotDir(File dir){
      File[] files = dir.listFiles();
      if(files != null) {
         for(File f : files) {
            if(f.isDirectory()){
               if(!f.getName().startsWith("fbsnapshots"))
                  return true;
            }
         }
      }
      return false;
   }

   /*
     Tells whether dir is the data directory under dataRoot or one of its direct children
   */
   private static boolean isDataDir(File dir, String dataRoot)
   {
      // For example, dataRoot /r makes both /r/data and any /r/data/x match.
      File data = new File(dataRoot + File.separator + "data" + File.separator);
      return (dir.getAbsolutePath().equals(data.getAbsolutePath()) || dir.getParentFile().getAbsolutePath().equals(data.getAbsolutePath()));
   }

   /**
    * Each mark method does nothing for a null or missing directory and renames only a file named
    * exactly SENDING; if no such file exists, nothing changes.
    */
   public static void markNotSent(File file){
      if(file == null || !file.exists() ) return;
      File toFile = new File(file,"NOT_SENT");
      File fromFile = new File(file,"SENDING");

      if(fromFile.exists())
         fromFile.renameTo(toFile);
   }

   public static void markFailed(File file){
      if(file == null || !file.exists() ) return;
      File toFile = new File(file,"FAILED");
      File fromFile = new File(file,"SENDING");

      if(fromFile.exists())
         fromFile.renameTo(toFile);
   }

   /**
    * Reverse of markNotSent: renames NOT_SENT back to SENDING.
    */
   public static void restoreNotSent(File file){
      if(file == null || !file.exists() ) return;
      File fromFile = new File(file,"SENDING");
      File toFile = new File(file,"NOT_SENT");

      toFile.renameTo(fromFile);
   }

   public static void markSent(File file){
      if(file == null || !file.exists() ) return;
      File toFile = new File(file,"SENT");
      File fromFile = new File(file,"SENDING");

      fromFile.renameTo(toFile);
   }

   /**
    * A failure to create the marker is printed and otherwise ignored, so zipping continues.
    */
   private void createSendingMarker(String path){
      File rec = new File(path,"SENDING");
      try {
         rec.createNewFile();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

}
