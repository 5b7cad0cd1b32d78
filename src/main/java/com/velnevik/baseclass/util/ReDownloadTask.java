/*
 * Downloads a file by HTTP POST into a local file with an AsyncTask, resuming with a Range header
 * after failures. download records the url, body and path, creates the file if missing and starts
 * the task. downloading opens the stream through getInputStream, writes from downloadPosition
 * through a RandomAccessFile and publishes the byte count to a horizontal progress dialog. On an
 * exception it calls itself again, up to five attempts in all, keeping the position so the next
 * request asks only for the remaining bytes. Outcomes go through mHandler, which sets the dialog
 * maximum, dismisses the dialog and calls JQDownloaderListener.
 */
package com.velnevik.baseclass.util;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 下载文件的AsyncTask
 * 
 * @tag ReDownloadTask.java
 */
@SuppressLint("HandlerLeak")
public class ReDownloadTask extends AsyncTask<Void, Integer, Boolean> {
	protected static final int DOWNLOAD_ERROR = -1;
	protected static final int START_DOWNLOAD = 0;
	protected static final int DOWNLOADING = 1;
	protected static final int DOWNLOADED = 2;
	
	/**
	 * Bytes written so far; it is both the next write offset and the Range start, and it survives
	 * retries.
	 */
	private int downloadPosition = 0;
	/**
	 * Expected final file size: 0 before any response, -1 when the server sends no length,
	 * otherwise the bytes already held plus the response length.
	 */
	private int contentLength = 0;
	
	private ProgressDialog mDownloadProgressDialog;
	protected File file;
	private String url="";
	private String postParam;
	private String filePath = "";
	private Context mContext;
	/**
	 * Number of the current attempt, starting at 1; onError receives it, which is 5 after the last
	 * try.
	 */
	private int times = 1;
	protected JQDownloaderListener listener;
	/**
	 * 该设定只支持 ISO-8859-1，不支持中文
	 */
	public static final String CFG_COMMENT = "Only support  ISO\u20138859\u20131, please do not use Chinese.";
	/**
	 * Created without a looper argument, so it runs on the looper of the thread that builds the
	 * task.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent after each successful response, so the dialog maximum follows the contentLength
			// of the latest attempt.
			case START_DOWNLOAD:
				if (mDownloadProgressDialog != null) {
					if (!mDownloadProgressDialog.isShowing()) {
						mDownloadProgressDialog.show();
					}
					mDownloadProgressDialog.setMax(contentLength);
				}
				break;
			// Reached only after the fifth attempt has also thrown.
			case DOWNLOAD_ERROR:
				if (mDownloadProgressDialog != null) {
					if (mDownloadProgressDialog.isShowing()) {
						mDownloadProgressDialog.dismiss();
					}
				}
				if(listener!=null){
					listener.onError(times);
				}
				break;
			case DOWNLOADED:
				Toast.makeText(mContext, "文件下载完成", Toast.LENGTH_SHORT).show();
				// cancel skips onPostExecute, so the dialog is closed here.
				cancel(true);
				if (mDownloadProgressDialog != null && mDownloadProgressDialog.isShowing()) {
					mDownloadProgressDialog.dismiss();
				}
				if(listener!=null){
					listener.completeDownload();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	public ReDownloadTask(Context context) {
		mContext = context;
	}
	
	/**
	 * 下载文件
	 * @param url			下载连接
	 * @param postParam		请求参数
	 * @param filePath		文件下载存放路径
	 */
	public void download(String url,String postParam,String filePath){
		this.postParam = postParam;
		this.url=url;
		this.filePath = filePath;
		File tmpFile = new File(filePath);

		if (tmpFile.exists()) {
			this.file = tmpFile;
		} else {
			try {
				tmpFile.createNewFile();
				this.file = tmpFile;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		this.execute();
	}

	@Override
	protected void onPreExecute() {
		mDownloadProgressDialog = new ProgressDialog(mContext,
				ProgressDialog.THEME_TRADITIONAL);
		mDownloadProgressDialog
				.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Not cancelable, so the dialog closes only through the handler or onPostExecute.
		mDownloadProgressDialog.setCancelable(false);
		mDownloadProgressDialog.show();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (mDownloadProgressDialog != null)
			mDownloadProgressDialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A failed download is closed by the DOWNLOAD_ERROR case instead, since result is false
		// here.
		if (result && mDownloadProgressDialog != null) {
			if (mDownloadProgressDialog.isShowing()) {
				mDownloadProgressDialog.dismiss();
			}
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return downloading();
	}

	/**
	 * 下载方法
	 * @return
	 */
	private boolean downloading() {
		
		Log.d(">>>>>>>>>>", "downloading:" +times );
		
		InputStream is = null;
		RandomAccessFile randomAccessFile = null;
		try {
			is = getInputStream(url);
			mHandler.sendEmptyMessage(START_DOWNLOAD);
			randomAccessFile = new RandomAccessFile(file, "rwd");
			// On a retry answered with 206 writing resumes at the old offset; a 200 has reset the
			// offset to 0, so the file is rewritten from its start.
			randomAccessFile.seek(downloadPosition);
			byte[] buffer = new byte[1024];
			int length = 0;
			while ((length = is.read(buffer)) != -1) {
				randomAccessFile.write(buffer, 0, length);
				downloadPosition += length;
				publishProgress(downloadPosition);
			}
			// Success needs the bytes written to equal contentLength, the whole file's length as the
			// most recent response gives it; without a length the end of the stream is the end.
			if (downloadPosition == contentLength || contentLength == -1) {
				// 下载完成的标志
				mHandler.sendEmptyMessage(DOWNLOADED);
				// Example: a 200 gives contentLength 1000; after 400 bytes an exception triggers a
				// retry that asks for bytes 400 to 1000; a 206 of 600 bytes makes contentLength
				// 1000 again, and the loop ends at 1000.
				return true;
			}
		} catch (Exception e) {
			// 如果网络连接出现了异常，就重新下载文件
			// 容错重试
			if (times < 5) {
				times++;
				e.printStackTrace();
				// The retry's result becomes this attempt's result; the finally block here still
				// closes this attempt's streams.
				return downloading();
			}
			mHandler.sendEmptyMessage(DOWNLOAD_ERROR);
		} finally {
			try {
				is.close();
				randomAccessFile.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Returns null for any status other than 200 or 206; the read in downloading then throws,
	 * which counts as a failed attempt.
	 */
	private InputStream getInputStream(String url)
			throws IllegalStateException, MalformedURLException, IOException,
			UnsupportedEncodingException {
		InputStream is = null;
		HttpResponse httpResponse = null;
		/**
		 * 解决文件名中的中文乱码问题
		 */
		String fileName = url.substring(url.lastIndexOf("/") + 1,
				url.indexOf("?") == -1 ? url.length() : url.indexOf("?"));
			// The last path segment, up to any '?', is URL-encoded, so a url ending in "/b
			// c.pdf?x=1" becomes "/b+c.pdf?x=1"; every occurrence of that name in the url is
			// replaced.
			url = url.replace(fileName, URLEncoder.encode(fileName));

		HttpParams params = new BasicHttpParams();
		// Timeouts are in milliseconds: 100 s to connect, 60 s between reads.
		HttpConnectionParams.setConnectionTimeout(params, 100000);
		HttpConnectionParams.setSoTimeout(params, 60000);

		// 设置一些基本参数
		HttpClient httpClient = new DefaultHttpClient(params);
		HttpPost httpPost = new HttpPost(url);
		// The same UTF-8 body is sent again on every attempt.
		httpPost.setEntity(new StringEntity(postParam, "UTF-8"));

		// The first attempt asks for the whole file; later ones ask for the bytes from
		// downloadPosition up to the known total.
		if (contentLength != 0) {
			// 设置请求的数据从那里开始
			httpPost.setHeader("Range", "bytes=" + downloadPosition + "-"
					+ contentLength);
		}
		// 执行post请求
		httpResponse = httpClient.execute(httpPost);

		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT
				|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity entity = httpResponse.getEntity();
			is = entity.getContent();
			// A 200 sends the whole file, so it is written from the start; a 206 sends the rest
			// of it. getContentLength returns -1 when the length is unknown.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				downloadPosition = 0;
			}
			contentLength = (int) entity.getContentLength();
			if (contentLength != -1) {
				// A 206 length covers only the remaining bytes, so the bytes already held are
				// added to get the full size.
				contentLength += downloadPosition;
			}
		}
		return is;
	}
	
	
	
	/**
	 * onError gets the final attempt count; completeDownload follows the DOWNLOADED toast.
	 */
	public interface JQDownloaderListener{
		public void onError(int time);
		
		public void completeDownload();
		
		public void cancelDownload();
	}
	
	public void setDownloaderListener(JQDownloaderListener listener){
		this.listener = listener;
	}



}
