/*
 * Pairs a session directory with the zip archive built from it.
 */
package com.lorvedex.upload.session;

import java.io.File;

public class SessionArchive {
   public File directory;
   public File archive;

   public SessionArchive(File directory, File archive) {
      this.directory = directory;
      this.archive = archive;
   }
}
