package com.lorvedex.upload.session;

/**
 * The upload target built from an UploadConfig: protocol, server name, address and port.
 */
public class SessionInfo {

   private int port;
   private String protocol;
   private String serverName;
   private String address;

   public SessionInfo(int port, String protocol, String serverName, String address) {
      this.port = port;
      this.protocol = protocol;
      this.serverName = serverName;
      this.address = address;
   }

   /**
    * Protocol, address and port, e.g. "http://host:8080"; UploadClient appends the service path.
    */
   public String getServerUrl() {
      return protocol + address + ":" + port;
   }
}
