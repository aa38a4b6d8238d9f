package com.lorvedex.upload.session;

/**
 * What the Uploader is told about where to upload: the server's protocol, name, address and port.
 */
public class UploadConfig {

   public int port;
   private String protocol;
   private String serverName;
   private String address;

   public UploadConfig(String protocol, String serverName, String address, int port) {
      this.protocol = protocol;
      this.serverName = serverName;
      this.address = address;
      this.port = port;
   }

   public String getProtocol() {
      return protocol;
   }

   public String getServerName() {
      return serverName;
   }

   public String getAddress() {
      return address;
   }
}
