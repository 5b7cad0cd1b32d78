/*
 * Opens a ZIP archive with Apache Ant's ZipFile, reading entry names as gbk, and wraps each entry
 * as an ICompressEntry. It copies a chosen entry's bytes into a caller's stream. The constructor
 * opens the one ZipFile that getEntries and extract then both read.
 */
package com.velnevik.lightapp.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * ZIP压缩文件。
 *
 */
public class ZipCompressFile implements ICompressFile {

    private ZipFile mZipFile;
    
    public ZipCompressFile(File file) throws UncompressException {
        try {
            // An IOException while opening the archive is rethrown wrapped in UncompressException,
            // so callers handle a single exception type.
            mZipFile = new ZipFile(file, "gbk");
        } catch (IOException e) {
            throw new UncompressException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public Enumeration<ICompressEntry> getEntries() {
        final Enumeration<ZipEntry> zipEntries = mZipFile.getEntries();
        return new Enumeration<ICompressEntry>() {

            @Override
            public boolean hasMoreElements() {
                return zipEntries.hasMoreElements();
            }

            @Override
            public ICompressEntry nextElement() {
                // Each entry is wrapped lazily in a ZipCompressEntry, which extract later unwraps
                // to reach the underlying ZipEntry.
                return new ZipCompressEntry(zipEntries.nextElement());
            }
        };
    }

    public void extract(ICompressEntry entry, OutputStream outputStream) throws UncompressException {
        InputStream inputStream = null;
        try {
            // The cast needs an entry that came from getEntries. Any other ICompressEntry type
            // throws ClassCastException, which the catch below wraps in UncompressException.
            inputStream = mZipFile.getInputStream(((ZipCompressEntry)entry).getZipEntry());
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks and stops once read returns a count that is not positive.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
        } catch (Exception e) {
            throw new UncompressException(e);
        } finally {
            // Only the entry's input stream is closed here; the caller's outputStream is flushed
            // but stays open.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
