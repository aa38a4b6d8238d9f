package com.lorvedex.upload.session;

/**
 * The upload target built from an UploadConfig: protocol (game), server name (level), address
 * (comment) and port (env).
 */
public class SessionInfo {

   private int env;
   private String game;
   private String level;
   private String comment;

   public SessionInfo(int env, String game, String level, String comment) {
      this.env = env;
      this.game = game;
      this.level = level;
      this.comment = comment;
   }

   /**
    * Protocol, address and port, e.g. "http://host:8080"; UploadClient appends the service path.
    */
   public String getServerUrl() {
      return game + comment + ":" + env;
   }
}
