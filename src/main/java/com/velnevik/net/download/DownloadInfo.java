package com.velnevik.net.download;

/**
 * State of one download, filled in and updated by DownloadTask.
 */
public class DownloadInfo {
	/** 下载地址 */
	public String url;
	/** 服务器给出的文件名 */
	public String fileName;
	/** 目标目录，补充信息后为完整文件路径 */
	public String finalPath;
	/** 下载中的临时文件(finalPath + ".td") */
	public String tempPath;
	/** 断点续传配置文件(tempPath + ".cfg") */
	public String configPath;
	/** 文件总大小(字节) */
	public long contentLength;
	/** 已下载大小(字节) */
	public long downloadLength;
	/** 1 准备中, 2 下载中, 3 下载完成 */
	public int status;
	/** Cleared by DownloadTask.stop() on another thread; the read loop stops when false. */
	public volatile boolean isAlive = true;
}
