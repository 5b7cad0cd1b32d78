/*
 * Downloads a URL into a file, sending request parameters and headers, with one DownloadTask per
 * call. onPreExecute shows a ProgressDialog when the file is absent; doInBackground requests
 * through JQBasicNetworkExt.getResponse and copies a 200 body into the file while publishing a
 * percentage; onPostExecute dismisses the dialog, then deletes the file on failure or opens it on
 * success when asked. A file that already has content is returned as success with no request.
 */
package com.velnevik.baseclass.net.ext.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.velnevik.baseclass.net.ext.JQBasicNetworkExt;
import com.velnevik.lightapp.tools.JQFileOpenHelper;
import com.velnevik.net.HttpConnectionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;

/**
 * 支持带headers的下载请求
 */
public class JQXmasDownloadHelper {
	public final static String TAG = "JQXmasDownloadHelper";
	/**
	 * Content length of the latest response and the divisor for percent progress; shared by every
	 * task started from this helper.
	 */
	private long totalFileSize = 0;


	/**
	 * Returns once the task is started; the transfer and the optional open happen in the task.
	 */
	public void download(Context context, String urlStr, String parameters, String filePath, boolean open, JSONArray headers) {
		File dest = new File(filePath);
		DownloadTask task = new DownloadTask(context, urlStr, dest, open, parameters, headers);
		task.execute();
	}

	private static String getFileSuffix(File file) {
		String name = file.getName();
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.getDefault());
	}

	private class DownloadTask extends ParallelAsyncTask<Void, Integer, Boolean> implements DialogInterface.OnCancelListener{

		private String urlStr;
		private Context context;
		private File dest;
		private ProgressDialog dialog;
		private boolean open;
		private String params;
		private JSONArray headers;

		public DownloadTask(Context context, String urlStr, File dest, boolean open) {
			this.context = context;
			this.urlStr = urlStr;
			this.dest = dest;
			this.open = open;
		}

		public DownloadTask(Context context, String urlStr, File dest, boolean open, String params) {
			this(context, urlStr, dest, open);
			this.params = params;
		}

		public DownloadTask(Context context, String urlStr, File dest, boolean open, String params, JSONArray headers) {
			this(context, urlStr, dest, open, params);
			this.headers = headers;
		}

		@Override
		protected void onPreExecute() {
			// dialog stays null for an existing file, so onProgressUpdate and onPostExecute check
			// it before use.
			if (!dest.exists()) {
				dialog = new ProgressDialog(context);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the dialog cancels the task with interruption allowed.
						DownloadTask.this.cancel(true);
					}
				});
				dialog.setProgress(0);
				dialog.show();
			}
		}

		@Override
		protected void onCancelled(Boolean success) {
			// A false result removes the file, whether partly written or empty.
			if (!success) {
				if (dest.exists()) {
					dest.delete();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (dialog != null) {
				dialog.setProgress(values[0]);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			InputStream in = null;
			FileOutputStream outputStream = null;
			try {
				dest.getParentFile().mkdirs();
				// createNewFile keeps an existing file, so one with content returns true before
				// any request, while a new or empty file is fetched.
				dest.createNewFile();
				if (dest.exists() && (dest.length() > 0)) {
					return true;
				}
				byte[] data = new byte[1024];
				int len = 0;
				long result = 0;

				urlStr = HttpConnectionUtils.encodeFileName(urlStr);
				JQBasicNetworkExt basicNetworkExt = new JQBasicNetworkExt(context);
				HttpResponse response = basicNetworkExt.getResponse(urlStr, this.params, "UTF-8", headers);
				// getResponse may return null, and a non-200 reply leaves in null, so the task
				// returns false.
				if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity httpEntity = response.getEntity();
					in = httpEntity.getContent();
					totalFileSize = httpEntity.getContentLength();
					Log.i(TAG, "文件总大小:" + totalFileSize);
				}
				// 请求失败时没有可读取的内容
				if (in == null) {
					return false;
				}
				outputStream = new FileOutputStream(dest);
				while ((len = in.read(data)) > 0) {
					result += len;
					outputStream.write(data, 0, len);
					// Percent of the reported length, e.g. 3072 of 4096 bytes gives 75, matching
					// the dialog's default maximum of 100.
					publishProgress((int) (100 * result / totalFileSize));
				}
				Log.i(TAG, "----------文件下载总大小:" + result);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// False means the request or the copy failed, so the file created at the start is
			// removed.
			if (!success) {
				if (dest.exists()) {
					dest.delete();
				}
			} else {
				// Also reached for a file kept by the early return, which is opened without a
				// download.
				if (open) {
					JQFileOpenHelper.open(context, dest);
				}
			}
		}

		/**
		 * Same cancel(true) as the listener installed in onPreExecute.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
		}
	}
}
