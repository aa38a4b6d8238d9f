/*
 * Callback that receives a byte count while a file is being streamed.
 */
package com.lorvedex.upload.listeners;

public interface ByteCountListener {
   void onBytesRead(long bytecount);
}
