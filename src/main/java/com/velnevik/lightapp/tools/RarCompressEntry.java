package com.velnevik.lightapp.tools;

import com.github.junrar.rarfile.FileHeader;

/*
 * Rar文件项目的实现类
 */
public class RarCompressEntry implements ICompressEntry {

    private FileHeader fileHeader;
    
    public RarCompressEntry(FileHeader fh) {
        fileHeader = fh;
    }
    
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
