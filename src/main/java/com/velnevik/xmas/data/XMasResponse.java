package com.velnevik.xmas.data;

import java.io.InputStream;

/**
 * 服务器响应数据基类。
 *
 */
public class XMasResponse {

	/**
	 * 未经格式化处理的原始HTTP请求响应值。
	 */
	public transient String rawResult;
	
	/**
	 * 原始二进制数据流。
	 */
	public transient InputStream binaryStream;
	
}
