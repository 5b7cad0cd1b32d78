/*
 * Downloads one URL into a file on external storage on an AsyncTask worker, continuing from a
 * partial temp file when allowed, and reports each stage to an OnDownloadListener. download checks
 * its arguments and calls execute with a DownloadInfo. That object carries status, lengths and
 * paths through doInBackground, is published after every chunk and is returned at the end. Bytes
 * go to a .td temp file beside the target, and a .td.cfg properties file records progress after
 * each chunk. At full length the config is deleted and the temp file renamed; exceptions in the
 * worker reach onException through a Handler, and stop ends the loop by clearing isAlive.
 */
package com.velnevik.net.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.velnevik.net.HttpClientUtils;
import com.velnevik.net.HttpConnectionUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

@SuppressLint("HandlerLeak")
public class DownloadTask extends AsyncTask<DownloadInfo, DownloadInfo, DownloadInfo> {
	private static final int BUFFER_SIZE = 8192;
	/**
	 * Header comment written into every .cfg file by Properties.store.
	 */
	public static final String CFG_COMMENT = "Only support  ISO\u20138859\u20131, please do not use Chinese.";
	private static final String LOG_TAG = "DownloadTask";
	private OnDownloadListener mListener;
	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that constructs the task, and onException runs on that thread rather than on the worker.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mListener == null || msg.obj == null) {
				return;
			}

			if (msg.obj instanceof Exception) {
				mListener.onException((Exception) msg.obj);
			}
		}
	};
	/**
	 * When true, a matching config and temp file let a new task continue where the old one
	 * stopped, and a stopped download keeps its partial files.
	 */
	private boolean isResume;
	private Context mContext;
	private DownloadInfo mInfo;

	public DownloadTask(Context context, boolean isResume, OnDownloadListener listener) {
		this.mContext = context;
		mListener = listener;
		this.isResume = isResume;
	}

	public DownloadInfo getDownloadInfo() {
		return mInfo;
	}

	public void stop() {
		if (mInfo != null) {
			// Only marks the info; the loop in doInBackground checks the flag before each write
			// and breaks out. Before download has run, mInfo is null and this does nothing.
			mInfo.isAlive = false;
		}
	}

	public void download(String url, String filePath) {
		/* 参数检测 */
		if (mContext == null) {
			Log.w(LOG_TAG, "", new RuntimeException("Context is null"));
			// Invalid input only logs a warning and returns, so execute never runs and the
			// listener gets no callback.
			return;
		}

		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(filePath)) {
			Log.w(LOG_TAG, "", new RuntimeException("Url or filePath is NULL."));
			return;
		}

		if (!DownloadsFileUtils.isFilePath(filePath)) {
			Log.w(LOG_TAG, "", new RuntimeException("It is not valid file path: " + filePath));
			return;
		}

		/* 保存信息 */
		mInfo = new DownloadInfo();
		mInfo.url = url;
		// At this point finalPath holds the target directory; doInBackground appends the file name
		// to it.
		mInfo.finalPath = filePath;

		/* 执行下载 */
		execute(mInfo);
	}

	@Override
	protected void onPreExecute() {
		if (mListener != null) {
			mListener.onPreExecute(mInfo);
		}
	}

	@Override
	protected void onProgressUpdate(DownloadInfo... progress) {
		if (mListener != null) {
			mListener.onProgressUpdate(progress[0]);
		}
	}

	@Override
	protected void onPostExecute(DownloadInfo result) {
		if (mListener != null) {
			mListener.onPostExecute(result);
		}
	}

	@Override
	protected DownloadInfo doInBackground(DownloadInfo... params) {
		/* 参数检测 */
		if (mContext == null) {
			Log.w(LOG_TAG, "", new RuntimeException("Context is null"));
			// A null return reaches onPostExecute, so listeners then receive null.
			return null;
		}

		if (params == null || params.length == 0 || params[0] == null) {
			Log.w(LOG_TAG, "", new NullPointerException("params is null."));
			return null;
		}

		/* 变量 */
		DownloadInfo info = params[0];
		InputStream input = null;
		RandomAccessFile output = null;
		HttpResponse response = null;
		HttpClient httpClient = null;
		Properties config = null;

		// 准备中
		info.status = 1;
		// Status 1 is published before the request, so the listener hears from the task before any
		// bytes arrive.
		publishProgress(info);

		// 补充数据
		try {
			HttpConnectionUtils.stuffDownloadInfo(mContext, info);
			
            // Example: directory /mnt/sdcard/dl and file name a.apk give finalPath
            // /mnt/sdcard/dl/a.apk, tempPath /mnt/sdcard/dl/a.apk.td and configPath
            // /mnt/sdcard/dl/a.apk.td.cfg.
            if(!info.finalPath.endsWith(File.separator)){
                info.finalPath=info.finalPath+File.separator;
            }
			// Comparing canonical paths rejects a file name that resolves outside the directory,
			// such as ../a.apk; the RuntimeException is routed to onException.
			if (!isInsideDirectory(new File(info.finalPath), new File(info.finalPath + info.fileName))) {
				throw new RuntimeException("It is not valid file name: " + info.fileName);
			}
			info.finalPath = info.finalPath + info.fileName;
			info.tempPath = info.finalPath + ".td";
			info.configPath = info.tempPath + ".cfg";

			// 当本地已经存在的时候
			if (DownloadsFileUtils.isExistsFile(mContext, info.configPath)) {
				// Without resume an existing config is ignored, and writing starts at the current
				// downloadLength.
				if (isResume) {
					config = DownloadsFileUtils.read(mContext, info.configPath);
					// The saved length is used only if the recorded file name and total length
					// match and the temp file still exists; e.g. a cfg recording 40960 of 102400
					// bytes under the same name resumes at byte 40960.
					if (info.fileName.equalsIgnoreCase(config.getProperty("_KEY_FILENAME_NETWORK"))
							&& String.valueOf(info.contentLength).equalsIgnoreCase(config.getProperty("_KEY_LENGTH_CONTENT"))
							&& DownloadsFileUtils.isExistsFile(mContext, info.tempPath)) {
						try {
							String lengthDownload = config.getProperty("_KEY_LENGTH_DOWNLOAD", "0");
							info.downloadLength = Integer.parseInt(lengthDownload);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				// Creates the directory and an empty config file when none exists.
				DownloadsFileUtils.detectPath(mContext, info.configPath);
			}

			httpClient = HttpClientUtils.buildHttpClient(mContext);
			HttpGet request = new HttpGet(info.url);
			// Requests the bytes from downloadLength onward; with 0 this asks for the whole file.
			request.addHeader("Range", "bytes=" + info.downloadLength + "-" + info.contentLength);
			response = httpClient.execute(request);

			// Only 200 and 206 are accepted; any other status ends the download through
			// onException.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK
					&& response.getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
				throw new RuntimeException(
						"Response StatusCode:"
								+ response.getStatusLine().getStatusCode());
			}
			// A 200 ignored the Range and carries the whole file, so it is written from the start.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				info.downloadLength = 0;
			}

			HttpEntity entity = response.getEntity();
			if (entity == null) {
				throw new RuntimeException("No HttpEntity from the response.");
			}
			input = entity.getContent();
			byte[] buf = new byte[BUFFER_SIZE];
			int len = 0;
			// rwd mode writes file content synchronously on each write, and the seek places new
			// bytes after the resumed part, or at 0.
			output = new RandomAccessFile(DownloadsFileUtils.detectPath(mContext, info.tempPath), "rwd");
			output.seek(info.downloadLength);
			config = new Properties();

			// 下载中
			info.status = 2;
			// Each chunk of up to BUFFER_SIZE bytes is written, counted, stored to the cfg and
			// published, so an interrupted run leaves a cfg that matches the bytes written.
			while ((len = input.read(buf, 0, buf.length)) != -1) {
				// 停止下载必须要有的判断
				if (info.isAlive) {
					output.write(buf, 0, len);
					info.downloadLength += len;

					// write the info into config file
					config.put("_KEY_FILENAME_NETWORK", info.fileName);
					config.put("_KEY_LENGTH_DOWNLOAD", String.valueOf(info.downloadLength));
					config.put("_KEY_LENGTH_CONTENT", String.valueOf(info.contentLength));
					DownloadsFileUtils.write(mContext, info.configPath, config, CFG_COMMENT);
					config.clear();
					publishProgress(info);
				} else {
					// 取消后若不续传，则删除配置文件和临时文件
					if (!isResume) {
						DownloadsFileUtils.deleteFile(mContext, info.configPath);
						DownloadsFileUtils.deleteFile(mContext, info.tempPath);
					}
					break;
				}
			}
			output.close();
			input.close();

			// An incomplete or stopped transfer leaves status at 2; the rename makes the file
			// appear under finalPath only once every byte has arrived.
			if (info.downloadLength == info.contentLength) {
				DownloadsFileUtils.deleteFile(mContext, info.configPath);
				DownloadsFileUtils.fileRename(mContext, info.tempPath, info.finalPath);
				// 下载完成
				info.status = 3;
			}
		} catch (MalformedURLException e) {
			// Each caught exception goes to the Handler, and info is still returned with status 1
			// or 2, so onPostExecute also runs.
			Message msg = new Message();
			msg.obj = e;
			mHandler.sendMessage(msg);
		} catch (RuntimeException e) {
			Message msg = new Message();
			msg.obj = e;
			mHandler.sendMessage(msg);
		} catch (IOException e) {
			Message msg = new Message();
			msg.obj = e;
			mHandler.sendMessage(msg);
		} finally {
			if (httpClient != null && httpClient.getConnectionManager() != null) {
				// Shutting down the connection manager releases the HTTP connection on success and
				// on failure alike.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return info;
	}

	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String base = directory.getCanonicalPath();
		// Appending the separator keeps a sibling such as /mnt/dl2/x from passing as inside
		// /mnt/dl.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
}
