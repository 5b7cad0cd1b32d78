package com.velnevik.lightapp.tools;

/*
 * 压缩文件中每个文件的抽象接口
 */
public interface ICompressEntry {
    
    /**
     * 判断压缩文件中的项目是否为目录
     * @return
     */
    boolean isDirectory();
    
    /**
     * 获取文件项目的名称，包含相对路径
     * @return
     */
    String getName();
}
