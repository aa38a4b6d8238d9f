package com.lorvedex.upload.session;

import b.aa;
import b.u;

import c.k;
import c.r;

import com.lorvedex.upload.listeners.ByteCountListener;

import java.io.File;
import java.io.IOException;

public class FileRequestBody extends aa {
   private final File file;
   private final ByteCountListener listener;
   private final String mediaType;

   public FileRequestBody(File file, String mediaType, ByteCountListener listener) {
      this.file = file;
      this.mediaType = mediaType;
      this.listener = listener;
   }

   @Override
   public u b() {
      return u.a(mediaType);
   }

   @Override
   public long a() {
      return file.length();
   }

   @Override
   public void a(c.d_2 d) throws IOException {
      r source = null;
      try {
         source = k.a(file);
         long total = 0;
         while (true) {
            // Copies 4096 bytes at a time and flushes each step, so progress follows the bytes
            // passed on; the listener gets the cumulative total.
            long read = source.a(d.c(), 4096);
            if(read == -1) break;

            total+=read;
            d.flush();

            listener.onBytesRead(total);
         }
      } finally {
         // Runs whether or not reading throws; source is still null if opening failed.
         b.a.c_2.a(source);
      }
   }
}
