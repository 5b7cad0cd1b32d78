/*
 * Uploads files on a background thread through JQBasicNetworkExt and reports the outcome on the
 * main thread with a progress dialog, toasts and a callback. upload posts PRE_UPLOAD, which shows
 * a cancelable progress dialog. A worker thread then checks connectivity, sends the request, reads
 * the body of a 200 response into returnParameters and posts UPLOADED or UPLOAD_ERROR. The handler
 * closes the dialog, shows a toast and, on success, hands the body to the listener. Cancelling the
 * dialog aborts the post and posts UPLOAD_CANCEL. returnParameters and errorMsg are written by the
 * worker and read by the handler.
 */
package com.velnevik.baseclass.net.ext.upload;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.velnevik.baseclass.net.ext.JQBasicNetworkExt;
import com.velnevik.ui.JQCustomDialog;
import com.velnevik.util.JQUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;

public class JQXMasUploaderExt {

	/**
	 * Message codes posted through sendMessage; each one matches a case in the handler.
	 */
	private static final int UPLOAD_ERROR = 0;

	private static final int UPLOADING = 1;

	private static final int UPLOADED = 2;

	private static final int PRE_UPLOAD = 4;
	
	private static final int UPLOAD_CANCEL = 5;

	private JQBasicNetworkExt mJQBasicNetwork;

	/**
	 * Response body of the last upload, set by the worker just before UPLOADED or UPLOAD_ERROR is
	 * posted.
	 */
	private String returnParameters;

	/**
	 * Toast text for UPLOAD_ERROR; once the network check fails it is replaced, and the new text
	 * stays for later errors on this instance.
	 */
	private String errorMsg = "上传文件过程中出现错误...";

	private UploadCallbackListener listener;

	private Context context;

	/**
	 * The session id is stored on the network helper that every later upload goes through.
	 */
	public JQXMasUploaderExt(Context context,String sessionId) {
		this.context = context;
		mJQBasicNetwork = new JQBasicNetworkExt(context);
		mJQBasicNetwork.setXMasSessionId(sessionId);
	}
	
	/**
	 * Attached to the progress dialog in PRE_UPLOAD, so dismissing the dialog by cancel aborts the
	 * running post.
	 */
	private DialogInterface.OnCancelListener uploadCancelListener = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			mJQBasicNetwork.cancelHttpPost();
			sendMessage(UPLOAD_CANCEL);
		}
	};

	/**
	 * Bound to the main looper, so dialog and toast work runs on the UI thread even though results
	 * come from the worker thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_ERROR:
				// 取消正在显示的进度框
				JQCustomDialog.getInst().cancelProgressDialog();
				Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
				break;
			case UPLOADING:

				break;
			case UPLOADED:
				// 取消正在显示的进度框
				JQCustomDialog.getInst().cancelProgressDialog();
				Toast.makeText(context, "上传完成...", Toast.LENGTH_SHORT).show();
				// setUploadCallbackListener must have been called before an upload finishes. The
				// value passed is empty when the response has no entity.
				listener.uploadCallBack(returnParameters);
				break;

			case UPLOAD_CANCEL:
				// 取消正在显示的进度框
				JQCustomDialog.getInst().cancelProgressDialog();
				Toast.makeText(context, "上传取消...", Toast.LENGTH_SHORT).show();
				break;
			case PRE_UPLOAD:
				// 显示进度框
				JQCustomDialog.getInst().showProgressDialog(context, "正在上传中...");
				JQCustomDialog.getInst().setOnCancelListener(uploadCancelListener);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Returns at once; the request runs on a new thread and its arguments are passed unchanged to
	 * getUploadResponse.
	 */
	public void upload(final String requestUrl, final String parameter, final String[] files,
			final String fileType, final String encoding) {
		// 显示进度框
		sendMessage(PRE_UPLOAD);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Without a connection no request is made, and the no-network text becomes the
				// error toast.
				if (JQUtils.isNetworkAvailable(context)) {
					try {
						HttpResponse httpResponse = mJQBasicNetwork.getUploadResponse(requestUrl, parameter,
								files, fileType, encoding);
						// 获取上传请求返回的状态
						int statusCode = httpResponse.getStatusLine().getStatusCode();

						StringBuffer sb = new StringBuffer();
						// Any other status ends in UPLOAD_ERROR.
						if (statusCode == HttpStatus.SC_OK) {
							HttpEntity httpEntity = httpResponse.getEntity();
							if (httpEntity != null) {
								InputStream inputStream = httpEntity.getContent();
								BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
								String line = null;
								while ((line = reader.readLine()) != null) {
									sb.append(line);
								}
								if (reader != null) {
									reader.close();
								}
								if (inputStream != null) {
									inputStream.close();
								}
							}
						}
						mJQBasicNetwork.cancelHttpPost();
						// For a non-200 status nothing was read, so the value is an empty string.
						returnParameters = sb.toString();
						sendMessage(statusCode == HttpStatus.SC_OK ? UPLOADED : UPLOAD_ERROR);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						// 取消正在显示的进度框
						sendMessage(UPLOAD_ERROR);
					} catch (IOException e) {
						e.printStackTrace();
						sendMessage(UPLOAD_ERROR);
					}
				} else {
					errorMsg = "无网络连接，请确认网络已经连接";
					sendMessage(UPLOAD_ERROR);
				}

			}
		}).start();

	}

	/**
	 * Callable from any thread; the handler runs the matching case on the main thread.
	 */
	private void sendMessage(int action) {
		Message msg = handler.obtainMessage(action);
		handler.sendMessage(msg);
	}
	
	//定义一个上传完成后的回调
	public interface UploadCallbackListener {
		public void uploadCallBack(String returnParameters);
	}
	
	/**
	 * Must be set before the first upload that can succeed, since the UPLOADED case calls it
	 * directly.
	 */
	public void setUploadCallbackListener(UploadCallbackListener uploadCallbackListener){
		this.listener = uploadCallbackListener;
	}
	
}
