/*
 * Session-folder name pattern and the two phases reported during syncing.
 */
package com.lorvedex.upload.session;

import java.util.regex.Pattern;

public class SyncConstants {
   /**
    * Eight, six and three digits joined by underscores, the same shape as a yyyyMMdd_HHmmss_SSS
    * timestamp.
    */
   public static final Pattern SESSION_NAME_PATTERN = Pattern.compile("\\d{8}_\\d{6}_\\d{3}");
   public enum SyncState{
     PARSING,
      UPLOADING
   }
}
