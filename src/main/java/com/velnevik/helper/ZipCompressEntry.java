/*
 * Wraps an org.apache.tools.zip ZipEntry as an ICompressEntry; ZipCompressFile creates these while
 * enumerating and unwraps them through the package-private getZipEntry when extracting.
 */
package com.velnevik.helper;

import org.apache.tools.zip.ZipEntry;

public class ZipCompressEntry implements ICompressEntry {
	private ZipEntry zipEntry;
	
	public ZipCompressEntry(ZipEntry zipEntry) {
		this.zipEntry = zipEntry;
	}
	
	ZipEntry getZipEntry() {
		return zipEntry;
	}

	@Override
	public boolean isDirectory() {
		return zipEntry.isDirectory();
	}

	@Override
	public String getName() {
		return zipEntry.getName();
	}

}
