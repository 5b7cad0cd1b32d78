/*
 * Compresses and uncompresses whole byte arrays in memory with the JDK GZIP streams; each call
 * returns a new array and holds the full input and output at once.
 */
package com.velnevik.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP compression of byte arrays, the first step of {@link JQEncrypt}.
 */
public class GzipUtil {

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        // Closing finishes the deflater and writes the GZIP trailer; reading out before this would
        // return truncated data.
        gzip.close();
        return out.toByteArray();
    }

    public static byte[] uncompress(byte[] data) throws IOException {
        // The constructor reads the header at once and throws a ZipException if the data is not in
        // GZIP format.
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = gzip.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            gzip.close();
        }
        return out.toByteArray();
    }
}
