package com.velnevik.helper;

import java.io.OutputStream;
import java.util.Enumeration;

/**
 * 压缩文件接口。
 */
public interface ICompressFile {
	/**
	 * 获取文件压缩文件所有项目。
	 * @return 返回迭代器，以便用枚举的方式进行遍历所有项目。
	 */
	public Enumeration<ICompressEntry> getEntries();
	/**
	 * 获取某一项内容。
	 * @param entry 项目实例。
	 * @param os 输出流。
	 * @throws UncompressException
	 */
	public void extract(ICompressEntry entry,OutputStream os) throws UncompressException;
}
