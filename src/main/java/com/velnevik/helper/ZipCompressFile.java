/*
 * Opens a zip archive and exposes it through ICompressFile. getEntries wraps each archive entry
 * lazily in a ZipCompressEntry, and extract copies one such entry's bytes into a stream the caller
 * supplies. Entries passed to extract must come from this class, because extract unwraps them by a
 * cast.
 */
package com.velnevik.helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class ZipCompressFile implements ICompressFile {
	private ZipFile mZipFile;
	
	public ZipCompressFile(File file) throws UncompressException {
		try {
			// Entry names are decoded as GBK; an I/O failure while opening becomes an
			// UncompressException.
			mZipFile = new ZipFile(file, "gbk");
		} catch (IOException e) {
			throw new UncompressException(e);
		}
	}
	
	@Override
	public Enumeration<ICompressEntry> getEntries() {
		@SuppressWarnings("unchecked")
		final Enumeration<ZipEntry> zipEntries = mZipFile.getEntries();
		Enumeration<ICompressEntry> compressEntries = new Enumeration<ICompressEntry>() {
			@Override
			public boolean hasMoreElements() {
				return zipEntries.hasMoreElements();
			}

			@Override
			public ICompressEntry nextElement() {
				ZipEntry zipEntry = zipEntries.nextElement();
				return new ZipCompressEntry(zipEntry);
			}
		};
		return compressEntries;
	}

	@Override
	public void extract(ICompressEntry compressEntry, OutputStream outputStream) throws UncompressException {
		InputStream inputStream = null;
		try {
			// Any other ICompressEntry type fails this cast, and the catch turns that
			// ClassCastException into an UncompressException.
			inputStream = mZipFile.getInputStream(((ZipCompressEntry)compressEntry).getZipEntry());
			byte[] buffer = new byte[1024];
			int length;
			// read gives -1 only at the end of data, so the loop stops there; a zero-length read
			// writes nothing.
			while((length = inputStream.read(buffer)) >= 0) {
				outputStream.write(buffer, 0, length);
			}
			outputStream.flush();
		} catch (Exception e) {
			throw new UncompressException(e);
		} finally {
			// Only the entry's input stream is closed; the output stream stays open for the
			// caller.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
