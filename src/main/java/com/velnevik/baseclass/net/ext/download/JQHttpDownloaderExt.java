/*
 * Downloads a URL to a local file on a worker thread and reports progress on the main thread.
 * downloadFile reuses an existing file or creates an empty one and calls startDownload, whose
 * thread opens the stream with getInputStreamFromUrl and copies it with write2SDFromInput. Each
 * step posts a message code, and mainThreadHandler reads the shared fields downloadedSize,
 * fileTotalSize, errorMsg and file when that message runs. Success opens the file or notifies the
 * listener, and an error shows a toast and deletes the file. downloadText is a separate blocking
 * call that returns a response body as text.
 */
package com.velnevik.baseclass.net.ext.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.velnevik.helper.JQOpenFileHelper;
import com.velnevik.net.HttpConnectionUtils;
import com.velnevik.util.JQFileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class JQHttpDownloaderExt {
	/**
	 * Codes for mainThreadHandler; a normal run posts PREV_DOWNLOAD, START_DOWNLOAD, DOWNLOADING
	 * once per chunk, then DOWNLOADED or DOWNLOAD_ERROR.
	 */
	protected final static int DOWNLOAD_ERROR = -1;
	protected final static int START_DOWNLOAD = 0;
	protected final static int DOWNLOADING = 1;
	protected final static int DOWNLOADED = 2;
	protected final static int PREV_DOWNLOAD = 3;

	/**
	 * Set by downloadFile and used on the main thread, where the DOWNLOADED branch opens or
	 * reports it and the DOWNLOAD_ERROR branch deletes it.
	 */
	protected File file;
	/* 下载地址 */
	protected URL url = null;
	protected JQDownloaderListener listener;
	protected Context ctx;
	protected ProgressDialog downloadDialog = null;
	/* 已经下载的大小 */
	protected int downloadedSize = 0;
	/* 文件的大小 */
	protected int fileTotalSize;
	/**
	 * Written just before each DOWNLOAD_ERROR is posted, because the handler reads it only when
	 * that message runs.
	 */
	protected String errorMsg;
	/* 是否打开文件 */
	protected boolean isOpen;
	/* 默认打开进度条 */
	public boolean isShowProgressDialog = true;
	/* 文件路径 */
	protected String fullFilePath;

	/**
	 * Callable from the worker thread, since the message is queued on the main looper and handled
	 * in the order sent.
	 */
	protected void sendMessage(int what) {
		Message msg = mainThreadHandler.obtainMessage();
		msg.what = what;
		mainThreadHandler.sendMessage(msg);
	}

	/**
	 * Copies in 1024-byte chunks and posts DOWNLOADING after each one; the handler reads
	 * downloadedSize when it runs. DOWNLOADED is posted only after the flush, and a failure during
	 * the copy posts DOWNLOAD_ERROR instead.
	 */
	protected void write2SDFromInput(InputStream in) {
		OutputStream output = null;
		Log.i("HttpDownloader", fullFilePath);
		// A cancel while connecting has already deleted the file; opening it here would create it
		// again.
		if (!file.exists()) {
			return;
		}
		try {
			output = new BufferedOutputStream(new FileOutputStream(file));
			byte buffer[] = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				output.write(buffer, 0, count);
				// Running byte total, e.g. three full chunks give 3072 and a further 500-byte
				// chunk gives 3572.
				downloadedSize += count;
				sendMessage(DOWNLOADING);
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

	protected void startDownload(final String urlStr) {
		// Built on the calling thread but shown by the PREV_DOWNLOAD branch on the main thread;
		// every handler branch checks downloadDialog for null because it is not made when this
		// flag is false.
		if (isShowProgressDialog) {
			downloadDialog = new ProgressDialog(ctx);
			downloadDialog.setTitle("下载中请等待");
			downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadDialog.setCanceledOnTouchOutside(false);
			downloadDialog.setProgressNumberFormat("%1d kb/%2d kb");
			downloadDialog.setButton2("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							errorMsg = "下载已经取消...";
							sendMessage(DOWNLOAD_ERROR);
						}
					});
		}
		// Posted before the thread starts, so the show is queued ahead of every message that
		// thread sends.
		sendMessage(PREV_DOWNLOAD);
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream in = null;
				try {
					in = getInputStreamFromUrl(urlStr);
					write2SDFromInput(in);
				} catch (Exception e) {
					errorMsg = "URL出错，请检查能否正常访问到下载URL";
					sendMessage(DOWNLOAD_ERROR);
					Log.d("HttpDownloader.URL", urlStr);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
							errorMsg = "URL出错，请检查能否正常访问到下载URL";
							sendMessage(DOWNLOAD_ERROR);
							Log.d("HttpDownloader.URL", urlStr);
						}
					}
				}
			}
		}).start();
	}

	/* 根据url处理 得到inputStream */
	protected InputStream getInputStreamFromUrl(String urlStr)
			throws MalformedURLException, IOException {
		InputStream in = null;

		/* 根据传过来的FileName得到URL指定的fileName */
		urlStr = HttpConnectionUtils.encodeFileName(urlStr);

		Log.i("HttpDownloader", "urlStr-->" + urlStr);

		url = new URL(urlStr);

		HttpURLConnection httpConnection = (HttpURLConnection) url
				.openConnection();
		
		httpConnection.setDoInput(true);
		httpConnection.setRequestMethod("GET");

		in = new BufferedInputStream(httpConnection.getInputStream());
		fileTotalSize = httpConnection.getContentLength();
		// Posted after fileTotalSize is assigned, so the START_DOWNLOAD branch sets the dialog
		// maximum from it; HttpURLConnection gives -1 when the length is unknown.
		sendMessage(START_DOWNLOAD);
		return in;
	}

	/**
	 * An existing file is used as is, with no request, and is opened or reported at once on the
	 * calling thread.
	 */
	public void downloadFile(String urlStr, String fullFilePath, boolean isOpen) {
		this.isOpen = isOpen;
		this.fullFilePath = fullFilePath;
		File tmpFile = new File(fullFilePath);
		if (tmpFile.exists()) {
			file = tmpFile;
			if (isOpen) {
				new JQOpenFileHelper(ctx).openFile(file);
			} else {
				if (listener != null) {
					listener.completeDownload(fullFilePath);
				}
			}
		} else if (tmpFile.isDirectory()) {
			errorMsg = "存储对象必须是文件，请联系相关开发人员";
			sendMessage(DOWNLOAD_ERROR);
			return;
		} else {
			if (!new File(tmpFile.getParent()).exists()) {
				JQFileUtils.createDir(tmpFile.getParent());
			}

			try {
				// The copy later checks that this file exists and writes nothing if it does not.
				file = JQFileUtils.createFile(fullFilePath);
			} catch (IOException e) {
				// An earlier download's file must not be deleted by this error.
				file = null;
				errorMsg = "创建文件失败";
				sendMessage(DOWNLOAD_ERROR);
				return;
			}
			startDownload(urlStr);
		}
	}

	/* 下载资源文件存储在内存中 */
	public String downloadText(String urlStr) {
		// Blocks the calling thread, decodes the body as GBK and appends CRLF to every line, so
		// lines a and b come back as a, CRLF, b, CRLF; errors are only printed and leave whatever
		// was read so far.
		StringBuffer sb = new StringBuffer();
		String line = null;
		BufferedReader buffer = null;
		try {
			url = new URL(urlStr);
			HttpURLConnection httpConnection = (HttpURLConnection) url
					.openConnection();
			buffer = new BufferedReader(new InputStreamReader(
					httpConnection.getInputStream(), "GBK"));
			while ((line = buffer.readLine()) != null) {
				sb.append(line + "\r\n");
			}
			httpConnection.disconnect();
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

	// 在主线程中处理下载状态
	protected Handler mainThreadHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The Handler uses the main looper, so each branch runs on the main thread whichever
			// thread posted the message.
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
				if (downloadDialog != null) {
					downloadDialog.dismiss();
				}
				if (file != null && file.exists()) {
					if (isOpen) {
						new JQOpenFileHelper(ctx)
								.openFile(file);
					} else {
						if (listener != null) {
							// The listener gets the absolute path here, but fullFilePath as given
							// when downloadFile found the file already present.
							listener.completeDownload(file.getAbsolutePath());
						}
					}
				}
				break;
			case PREV_DOWNLOAD:
				if (downloadDialog != null) {
					downloadDialog.show();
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
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	public JQHttpDownloaderExt(Context ctx) {
		super();
		this.ctx = ctx;
	}

	public void setDownloaderListener(JQDownloaderListener listener) {
		this.listener = listener;
	}

	public interface JQDownloaderListener {
		public void completeDownload(String loadPath);
	}
}
