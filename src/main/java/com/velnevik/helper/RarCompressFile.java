/*
 * Adapts a junrar Archive to ICompressFile so that JQOpenCompressHelper can list and extract RAR
 * entries. The archive is opened in the constructor. Entries come from an enumeration that reads
 * headers lazily from the archive, and extract writes one entry's data to a given stream.
 */
package com.velnevik.helper;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.OutputStream;
import java.util.Enumeration;

public class RarCompressFile implements ICompressFile {
	private Archive mRarFile;

	/**
	 * Any failure while opening the archive becomes an UncompressException, so the caller sees one
	 * exception type.
	 */
	public RarCompressFile(File file) throws UncompressException {
		try {
			mRarFile = new Archive(file);
		} catch (Exception ex) {
			throw new UncompressException(ex);
		}
	}
	
	@Override
	public Enumeration<ICompressEntry> getEntries() {
		// The first header is read here and the rest one at a time in nextElement. A null first
		// header means an empty enumeration.
		return new EnumerationCompressEntry(mRarFile.nextFileHeader());
	}
	
	@Override
	public void extract(ICompressEntry entry, OutputStream os) throws UncompressException {
		try {
			// The entry must come from this class's enumeration, because it is cast to
			// RarCompressEntry.
			mRarFile.extractFile(((RarCompressEntry)entry).getFileHeader(), os);
		} catch (Exception ex) {
			throw new UncompressException(ex);
		}
	}
	
	private class EnumerationCompressEntry implements Enumeration<ICompressEntry> {
		private FileHeader nextFileHeader;
		
		public EnumerationCompressEntry(FileHeader header) {
			this.nextFileHeader = header;
		}

		@Override
		public boolean hasMoreElements() {
			return nextFileHeader != null;
		}

		@Override
		public ICompressEntry nextElement() {
			FileHeader header = this.nextFileHeader;
			// Reads one header ahead, so hasMoreElements can answer with a null check.
			this.nextFileHeader = RarCompressFile.this.mRarFile.nextFileHeader();
			return new RarCompressEntry(header);
		}
		
	}

}
