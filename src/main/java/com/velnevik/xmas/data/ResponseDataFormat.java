package com.velnevik.xmas.data;

/**
 * 响应的数据格式。
 *
 */
public enum ResponseDataFormat {

	/**
	 * Json is the default format for every XMasRequest.
	 */
	Json, // 表示响应的数据为JSON格式的字符串。
	
	Xml, // 表示响应的数据为XML格式的字符串。
	
	Html, // 表示响应的数据为Html格式的字符串。
	
	PlainText, // 表示响应的数据为纯文本格式的字符串。
	
	Binary // 表示响应的数据为二进制流。
	
}
