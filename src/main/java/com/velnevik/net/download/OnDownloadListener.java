package com.velnevik.net.download;

/**
 * DownloadTask calls the first three methods on the UI thread, and onException through its
 * Handler.
 */
public interface OnDownloadListener {
	/**
	 * 预执行
	 * 
	 * @param info
	 *            配置参数
	 */
	void onPreExecute(DownloadInfo info);

	/**
	 * 刷新进度
	 * 
	 * @param info
	 *            包含进度信息的配置参数
	 */
	void onProgressUpdate(DownloadInfo info);

	/**
	 * 执行后
	 * 
	 * @param info
	 *            包含结果信息的配置参数
	 */
	void onPostExecute(DownloadInfo info);

	/**
	 * 异常
	 * 
	 * @param exception
	 */
	void onException(Exception exception);
}
