/*
 * OkHttp request body that streams a file from disk in chunks and reports how many bytes have been
 * written so far. Its content type is parsed from the given string, and its length is the file's
 * current size.
 */
package com.lorvedex.upload.session;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import com.lorvedex.upload.listeners.ByteCountListener;

import java.io.File;
import java.io.IOException;

public class FileRequestBody extends RequestBody {
   private final File file;
   private final ByteCountListener listener;
   private final String mediaType;

   public FileRequestBody(File file, String mediaType, ByteCountListener listener) {
      this.file = file;
      this.mediaType = mediaType;
      this.listener = listener;
   }

   @Override
   public MediaType contentType() {
      return MediaType.parse(mediaType);
   }

   @Override
   public long contentLength() {
      return file.length();
   }

   @Override
   public void writeTo(BufferedSink d) throws IOException {
      Source source = null;
      try {
         source = Okio.source(file);
         long total = 0;
         while (true) {
            // Reads at most 4096 bytes per pass into the sink's buffer and flushes it before
            // reporting; the listener receives the running total, for example 4096 and then 8192.
            long read = source.read(d.buffer(), 4096);
            if(read == -1) break;

            total+=read;
            d.flush();

            listener.onBytesRead(total);
         }
      } finally {
         Util.closeQuietly(source);
      }
   }
}
