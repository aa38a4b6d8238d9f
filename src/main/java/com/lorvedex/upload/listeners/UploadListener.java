/*
 * Progress callback that takes either a percentage with a file size, or a byte count.
 */
package com.lorvedex.upload.listeners;

public interface UploadListener {
   void onPercentUpdate(float percent,long total_file_size_in_bytes);
   void onBytesRead(long bytecount) ;
}
