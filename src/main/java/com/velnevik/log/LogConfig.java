package com.velnevik.log;

/**
 * 日志配置信息
 *
 */
public class LogConfig {

	/**
	 * 输出等级
	 */
	public LogLevel logLevel;

	/**
	 * 包名过滤或类名过滤
	 */
	public String filter;
}
