package com.lorvedex.upload.session;

/**
 * What the Uploader is told about where to upload: the callers hand in the server's protocol,
 * name and address as game, level and comment, and its port as the environment.
 */
public class UploadConfig {

   public int environment;
   private String game;
   private String level;
   private String comment;

   public UploadConfig(String game, String level, String comment, int environment_id) {
      this.game = game;
      this.level = level;
      this.comment = comment;
      this.environment = environment_id;
   }

   public String getGame() {
      return game;
   }

   public String getLevel() {
      return level;
   }

   public String getComment() {
      return comment;
   }
}
