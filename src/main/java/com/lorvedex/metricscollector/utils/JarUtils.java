/*
 * Resolves a named file against a location that is either a directory or a zip archive. For a
 * directory it appends the name to the location's URI. For an archive it copies the matching entry
 * to the given path and returns that file's URI. getFile picks the branch and owns the ZipFile,
 * closing it once extract has streamed the entry.
 */
package com.lorvedex.metricscollector.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JarUtils {

    public URI getJarURI(File path) {
        return path.toURI();
    }

    public URI getFile(URI from, String fileName, String to) throws IOException {
        File src = new File(from);

        if(src.isDirectory()) {
            // The name is appended as raw text, so a URI ending in "/" plus "conf/a.xml" gives
            // ".../conf/a.xml"; the to path is ignored here.
            return URI.create(from.toString() + fileName);
        }
        // Any other path, including a missing one, is opened as a zip, which throws IOException if
        // that fails.
        ZipFile zipFile = new ZipFile(src);
        try {
            return extract(zipFile, fileName, to);
        } finally {
            zipFile.close();
        }
    }

    private URI extract(ZipFile zipFile, String fileName, String to) throws IOException {
        File target = new File(to);
        // Creates missing parent directories so the FileOutputStream below can open the target.
        target.getParentFile().mkdirs();

        ZipEntry entry = zipFile.getEntry(fileName);
        if(entry==null) {
            throw new FileNotFoundException("cannot find file: " + fileName + " in archive: " + zipFile.getName());
        }

        InputStream input = zipFile.getInputStream(entry);
        OutputStream output = null;

        try {
            output = new FileOutputStream(target);
            byte[] buf = new byte[1024];
            int len;
            while((len = input.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
        } finally {
            // Both streams are closed even when copying fails; output stays null if its
            // constructor threw, and close skips it.
            close(input);
            close(output);
        }

        return target.toURI();
    }

    /**
     * Close errors are only printed, so they never replace an exception already thrown by the
     * copy.
     */
    private static void close(Closeable c) {
        if(c==null) return;
        try {
            c.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
}
