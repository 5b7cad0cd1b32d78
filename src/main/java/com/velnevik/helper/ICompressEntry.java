package com.velnevik.helper;

/**
 * 压缩文件项接口类。
 */
public interface ICompressEntry {
	/**
	 * 目录名。
	 * @return 返回Entry名称。
	 */
	public String getName();
	/**
	 * 是否为目录项。
	 * @return 返回真假值。
	 */
	public boolean isDirectory();
}
