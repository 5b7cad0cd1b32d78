package com.velnevik.lightapp.tools;

import java.io.OutputStream;
import java.util.Enumeration;

/*
 * 解压缩文件的抽象接口
 */
public interface ICompressFile {
    
    /**
     * 获取压缩文件中文件的项目
     * @return
     */
    Enumeration<ICompressEntry> getEntries();

    /**
     * 释放压缩文件中的一个项目，即一个文件
     * @param entry
     * @param output
     * @throws UncompressException
     */
    void extract(ICompressEntry entry, OutputStream output) throws UncompressException;

}
