package com.velnevik.helper;

import com.github.junrar.rarfile.FileHeader;

/**
 * Adapts a rar file header to ICompressEntry.
 */
public class RarCompressEntry implements ICompressEntry {
	private FileHeader fileHeader;

	public RarCompressEntry(FileHeader fileHeader) {
		this.fileHeader = fileHeader;
	}

	/**
	 * Package-private so RarCompressFile can unwrap the header in extract.
	 */
	FileHeader getFileHeader() {
		return fileHeader;
	}

	@Override
	public boolean isDirectory() {
		return fileHeader.isDirectory();
	}

	/**
	 * The unicode name when the archive stores one, else the plain name.
	 */
	@Override
	public String getName() {
		return fileHeader.getFileName();
	}

}
