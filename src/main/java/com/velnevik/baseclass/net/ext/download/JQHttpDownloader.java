/*
 * Downloads a URL to a local file on a worker thread while a horizontal ProgressDialog shows
 * progress. downloadFile prepares the target file and calls startDownload, whose thread opens the
 * connection in getInputStreamFromUrl and copies bytes in write2SDFromInput. Each stage posts a
 * message code to mainThreadHandler, which updates or closes the dialog, shows toasts, deletes the
 * file on error and finally opens it or notifies the listener. fileTotalSize, downloadedSize, file
 * and errorMsg are written before the matching message is sent and read by the handler.
 * downloadText is a separate blocking text fetch.
 */
package com.velnevik.baseclass.net.ext.download;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.velnevik.lightapp.tools.JQFileOpenHelper;
import com.velnevik.net.HttpConnectionUtils;
import com.velnevik.util.JQFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * 文件下载类
 * 
 */
public class JQHttpDownloader {
	/* 下载过程中为一的常量 */
	protected final static int DOWNLOADING = 1;
	/* 下载完成为二的常量 */
	protected final static int DOWNLOADED = 2;
	/* 准备下载（显示进度框）为三的常量 */
	protected final static int PREV_DOWNLOAD = 3;
	/* 下载过程中失败为负一的常量 */
	protected final static int DOWNLOAD_ERROR = -1;
	/* 已经开始运行，为0的常量 */
	protected final static int START_DOWNLOAD = 0;

	/* 打开文件，为4的常量 */
	protected final static int OPEN_FILE = 4;

	// 进度条对话框
	protected ProgressDialog downloadDialog;

	// 下载文件的总大小
	protected int fileTotalSize;
	// 已经下载的文件大小
	protected int downloadedSize = 0;
	// 当前请求的URL
	protected URL url = null;
	// 完整文件路径
	protected String fullFilePath;

	/**
	 * The write loop stops once this file no longer exists, and the error handler deletes it.
	 */
	protected File file;
	protected String errorMsg;
	protected boolean isOpen;

	public Context ctx;

	/**
	 * 构造函数
	 * 
	 * @param ctx
	 */
	public JQHttpDownloader(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * 发送message给主线程
	 * 
	 * @param what
	 */
	protected void sendMessage(int what) {
		// mainThreadHandler uses the no-argument Handler constructor, so messages run on the
		// Looper of the thread that built this object, normally the UI thread.
		Message msg = mainThreadHandler.obtainMessage();
		msg.what = what;
		mainThreadHandler.sendMessage(msg);
	}

	/**
	 * 输入流写入到SD卡中的文件
	 * 
	 * @param is
	 */
	protected void write2SDFromInput(InputStream is) {
		FileOutputStream output = null;
		try {
			Log.i("HttpDownloader", fullFilePath);
			output = new FileOutputStream(file);
			byte buff[] = new byte[4096];
			int readSize;
			// Each chunk of up to 4096 bytes is added to downloadedSize before DOWNLOADING is
			// posted, so the handler sees running totals such as 4096, 8192.
			while ((readSize = is.read(buff)) != -1) {
				// Cancelling the dialog makes the handler delete the file, and this check ends the
				// loop; the DOWNLOADED sent afterwards finds the dialog closed and the file gone,
				// so no completion is reported.
				if (file.exists()) {
					output.write(buff, 0, readSize);
					downloadedSize += readSize;
					sendMessage(DOWNLOADING);
				} else {
					break;
				}
			}
			output.flush();
			sendMessage(DOWNLOADED);
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = "文件下载失败";
			sendMessage(DOWNLOAD_ERROR);
		} finally {
			try {
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 开始下载文件
	 * 
	 * @param urlStr
	 *            xxx.xxx文件
	 */
	protected void startDownload(final String urlStr) {
		// A new dialog is made for each download; it is shown when the handler processes
		// PREV_DOWNLOAD.
		downloadDialog = new ProgressDialog(ctx);
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				errorMsg = "下载已经取消...";
				sendMessage(DOWNLOAD_ERROR);
			}
		});
		// Sent before the worker starts, so showing the dialog is queued ahead of START_DOWNLOAD
		// and the progress messages.
		sendMessage(PREV_DOWNLOAD);
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream is = null;
				try {
					is = getInputStreamFromUrl(urlStr);
					write2SDFromInput(is);
				} catch (Exception e) {
					errorMsg = "URL出错，请检查能否正常访问到下载URL";
					sendMessage(DOWNLOAD_ERROR);
					Log.d("HttpDownloader.URL", urlStr);
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
							sendMessage(DOWNLOAD_ERROR);
							Log.d("HttpDownloader.URL", urlStr);
						}
					}
				}
			}
		}).start();
	}

	/**
	 * 获取输入流
	 * 
	 * @param urlStr
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	protected InputStream getInputStreamFromUrl(String urlStr)
			throws MalformedURLException, IOException {

		// 对URL中的文件名进行编码
		urlStr = HttpConnectionUtils.encodeFileName(urlStr);
		Log.i("HttpDownloader", "urlStr-->" + urlStr);
		url = new URL(urlStr);
		URLConnection urlConn = url.openConnection();
		urlConn.connect();
		InputStream is = urlConn.getInputStream();
		// getContentLength gives -1 when the server sends no length; this becomes the dialog
		// maximum on START_DOWNLOAD.
		fileTotalSize = urlConn.getContentLength();
		sendMessage(START_DOWNLOAD);
		return is;
	}

	/**
	 * 用于主线程和下载线程的Handler对象,用来更新下载的进度
	 */
	@SuppressLint("HandlerLeak")
	protected Handler mainThreadHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_DOWNLOAD:
				if (downloadDialog != null) {
					downloadDialog.setMax(fileTotalSize);
				}
				break;
			case DOWNLOADING:
				if (downloadDialog != null) {
					downloadDialog.setProgress(downloadedSize);
				}
				break;
			case DOWNLOADED:
				// Completion is reported only while the dialog is showing and the file exists.
				if (downloadDialog != null && downloadDialog.isShowing()
						&& null != downloadDialog) {
					downloadDialog.dismiss();
					if (file != null && file.exists()) {
						Toast.makeText(ctx, "文件下载完成", Toast.LENGTH_SHORT).show();
						if (isOpen) {
							JQFileOpenHelper.open(ctx, file);
						}
						if (listener != null) {
							listener.completeDownload(file.getAbsolutePath());
						}
					}
				}
				break;
			case DOWNLOAD_ERROR:
				if (downloadDialog != null && downloadDialog.isShowing()) {
					downloadDialog.dismiss();
				}
				Toast.makeText(ctx, errorMsg, Toast.LENGTH_SHORT).show();
				if (file != null) {
					JQFileUtils.delete(file.toString());
				}
				break;
			case PREV_DOWNLOAD:
				if (downloadDialog != null) {
					if (downloadDialog.isShowing()) {
						downloadDialog.dismiss();
					}
					downloadDialog.show();
				}
				break;
			case OPEN_FILE:

				break;
			}
			super.handleMessage(msg);
		}

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
		}
	};

	/**
	 * 下载文件，传入文件的完整文件路径和文件完整路径.
	 * 
	 * @param urlStr
	 *            完整文件URL
	 * @param fullFilePath
	 *            完整的存储路径
	 */
	public void downloadFile(String urlStr, String fullFilePath,boolean isOpen) {
		this.isOpen = isOpen;
		this.fullFilePath = fullFilePath;
		File file = new File(fullFilePath);
		// An existing file is not fetched again: with isOpen it is only opened and the listener is
		// not called, otherwise only the listener is told.
		if (file.exists()) {
			this.file = file;
			if(isOpen){
				Toast.makeText(ctx, "文件已经存在，系统将自动为您打开", Toast.LENGTH_SHORT)
				.show();
				JQFileOpenHelper.open(ctx, file);
			}else{
				Toast.makeText(ctx, "该文件已经存在...", Toast.LENGTH_SHORT).show();
				if (listener != null) {
					listener.completeDownload(fullFilePath);
				}
			}
		} else {
			if (file.isDirectory()) {
				errorMsg = "存储对象必须是文件，请联系相关开发人员";
				sendMessage(DOWNLOAD_ERROR);
				return;
			}
			if (!new File(file.getParent()).exists()) {
				JQFileUtils.createDir(file.getParent());
			}
			try {
				this.file = JQFileUtils.createFile(fullFilePath);
			} catch (IOException e) {
				// An earlier download's file must not be deleted by this error.
				this.file = null;
				errorMsg = "创建文件失败";
				sendMessage(DOWNLOAD_ERROR);
				return;
			}
			// The target file now exists, which the write loop needs in order to run.
			startDownload(urlStr);
		}
	}

	/**
	 * 获取URL对应的文件内容
	 * 
	 * @param urlStr
	 *            链接路径
	 * @return 返回链接对应的文件内容
	 */
	public String downloadText(String urlStr) {
		// Blocks the calling thread, decodes the body as GBK and ends every line, the last
		// included, with \r\n; on failure it returns whatever was read, possibly an empty string.
		StringBuffer sb = new StringBuffer();
		BufferedReader buffer = null;
		String line = "";
		try {
			url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			buffer = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream(), "GBK"));
			while ((line = buffer.readLine()) != null) {
				sb.append(line + "\r\n");
			}
			urlConn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				buffer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * 添加一个监听器
	 * 
	 * @param listener
	 */
	public void setDownloaderListener(JQDownloaderListener listener){
		this.listener = listener;
	}

	/**
	 * Optional; given the file path after a completed download or when an existing file is found
	 * without isOpen.
	 */
	protected JQDownloaderListener listener;

	public static interface JQDownloaderListener {
		void completeDownload(String fullFilePath);
	}
}
