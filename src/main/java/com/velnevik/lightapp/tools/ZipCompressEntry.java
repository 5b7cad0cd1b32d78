/*
 * Wraps an org.apache.tools.zip ZipEntry as an ICompressEntry and forwards its directory flag and
 * name; getZipEntry is package-private, so only extraction code in this package can reach the
 * wrapped entry.
 */
package com.velnevik.lightapp.tools;

import org.apache.tools.zip.ZipEntry;

/*
 * Zip文件项目的实现基类
 */
public class ZipCompressEntry implements ICompressEntry {

    private ZipEntry zipEntry;
    
    public ZipCompressEntry(ZipEntry ze) {
        zipEntry = ze;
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
