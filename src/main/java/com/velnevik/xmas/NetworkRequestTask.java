/*
 * Runs one HTTP request off the main thread and turns the reply into a typed response for a
 * listener. onPreExecute notifies the listener and may show a shared progress dialog; cancelling
 * that dialog aborts the request. doInBackground fetches the reply, maps exceptions and unaccepted
 * statuses to negative codes, and passes 200, 206 and 404 replies to buildResultData. errorCode
 * starts at 200, any step may overwrite it, and mErrorLog collects text. onPostExecute reports
 * success only when the code is still 200 and a result exists.
 */
package com.velnevik.xmas;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.velnevik.R;
import com.velnevik.log.JQLogger;
import com.velnevik.net.JQBasicNetwork;
import com.velnevik.ui.JQCustomDialog;
import com.velnevik.util.JQEncrypt;
import com.velnevik.xmas.data.ResponseDataFormat;
import com.velnevik.xmas.data.XMasRequest;
import com.velnevik.xmas.data.XMasResponse;
import com.velnevik.xmas.data.XmasStatusMsg;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

public class NetworkRequestTask<R1 extends XMasRequest, R2 extends XMasResponse> 
	extends AsyncTask<R1, Void, R2>{

	private static final String TAG = "NetworkRequestTask";
	private static final JQLogger LOG = JQLogger.getLogger(NetworkRequestTask.class);
	private static final int REQ_RESP_SUCCESS = 200;
	
	public static final int NO_NETWORK = -1;
	public static final int PARAMETER_ERROR = -3;
	public static final int PARSE_STREAM_ERROR = -7;
	public static final int PARSE_JSON_ERROR = -4;
	public static final int URL_NOT_FOUND = -8;
	public static final int REQ_TIME_OUT = -9;
	public static final int CONNECTION_SERVER_ERROR = -2;
	public static final int HOST_ERROR = -6;
	public static final int RESPONSE_ERROR = -5;
	public static final int UNKNOWN_ERROR = -16777215; 
	
	private NetworkRequestListener<R2> mRequestListener;
	private R1 mRequest;
	private Class<R2> mResponseClazz;
	private Context mContext;
	private JQBasicNetwork mBasicNetwork;
	/**
	 * Collects error text across steps, mostly as lines ending in CRLF. It becomes the message
	 * passed to the error callback.
	 */
	private StringBuffer mErrorLog = new StringBuffer();
	/**
	 * Doubles as the success marker: every later check compares it with 200, so any step that
	 * overwrites it turns the outcome into an error.
	 */
	private int errorCode = REQ_RESP_SUCCESS;
	/**
	 * Public so a caller can turn the progress dialog off before execute. It is read at start, at
	 * finish and on cancel.
	 */
	public boolean isShowLoadingDialog = true;
	
	public NetworkRequestTask(Context context, R1 request, Class<R2> responseClazz){
		mRequest = request;
		mResponseClazz = responseClazz;
		mContext = context;
		mBasicNetwork = new JQBasicNetwork();
	}
	
	public void setNetworkRequestListener(NetworkRequestListener<R2> requestListener){
		mRequestListener = requestListener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(mRequestListener != null){
			mRequestListener.beforeNetworkRequestStart();
		}
		if(isShowLoadingDialog){
			// The dialog is a shared singleton. Cancelling it aborts the network call, closes the
			// dialog and cancels this task, which leads to onCancelled instead of onPostExecute.
			JQCustomDialog.getInst().setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					mBasicNetwork.cancelRequest();
					dialog.dismiss();
					cancel(true);
				}
			});
			JQCustomDialog.getInst().showProgressDialog(mContext, mRequest.waitingPromptMessage);
		}
	}
	
	@Override
	protected R2 doInBackground(R1... params) {
		if(!TextUtils.isEmpty(mRequest.sessionId)){
			mBasicNetwork.setXMasSessionId(mRequest.sessionId);
		}
		HttpResponse resp = null;
		R2 result = null;
		try {
			resp = mBasicNetwork.getResponse(mRequest.mRequestUrl, mRequest.getRequestParams());
		} catch (UnsupportedEncodingException e) {
			errorCode = RESPONSE_ERROR;
			onExceptionThrown(e, "Encoding Unsupported when requesting: "+mRequest.mRequestUrl);
		} catch (ClientProtocolException e) {
			errorCode = RESPONSE_ERROR;
			onExceptionThrown(e, "ClientProtocolException thrown when requesting: "+mRequest.mRequestUrl);
		} catch (ConnectTimeoutException e) {
			errorCode = REQ_TIME_OUT;
		} catch (SocketTimeoutException e) {
			errorCode = REQ_TIME_OUT;
		} catch (IOException e) {
			errorCode = RESPONSE_ERROR;
			onExceptionThrown(e, "IOException thrown when requesting: "+mRequest.mRequestUrl);
		} catch(Exception e){
			errorCode = RESPONSE_ERROR;
			onExceptionThrown(e, "Exception thrown when getResultString from the response.");
		}
		// Reached with the code still 200 only when no exception was caught. Any other status
		// becomes HOST_ERROR; for example, a 500 reply ends as HOST_ERROR. A missing response or
		// status line becomes RESPONSE_ERROR.
		if(errorCode == REQ_RESP_SUCCESS){
			if(resp != null && resp.getStatusLine() != null){
				Log.d(TAG,"resp.getStatusLine().getStatusCode(): "+resp.getStatusLine().getStatusCode()+"");
			}
			if(resp != null && resp.getStatusLine() != null){
				int statusCode = resp.getStatusLine().getStatusCode();
				
				// 404 responses carry a status message body that is parsed as well
				if(statusCode == HttpURLConnection.HTTP_OK||statusCode == HttpURLConnection.HTTP_NOT_FOUND||statusCode==HttpStatus.SC_PARTIAL_CONTENT){
					return buildResultData(resp, statusCode);
				}
			}
			
			if(resp != null && resp.getStatusLine() != null){
				errorCode = HOST_ERROR;
				mErrorLog.append("The requesting host is invalid.\r\n");
			}else{
				errorCode = RESPONSE_ERROR;
				mErrorLog.append("No result from remote.\r\n");
			}
		}
		return result;
		
	}
	/**
	 * Adopts the server's own code as errorCode. For example, a 404 body with code 1 and a message
	 * reaches the listener as error 1 with that message.
	 */
	private XmasStatusMsg buildStatusMessage(String json){
		Gson gson = new Gson();
		XmasStatusMsg message = gson.fromJson(json,XmasStatusMsg.class);
		if(message != null){
			errorCode = message.code;
		}
		return message;
	}
	
	private R2 buildResultData(HttpResponse resp, int statusCode){
		R2 result = null;
		// Text formats are read into a string and then parsed or wrapped. The binary format is
		// handed over as a stream instead.
		if(mRequest.responseDataFormat != ResponseDataFormat.Binary){
			String rsp = null;
			try {
				rsp = getResultString(resp);
			} catch (Exception e) {
				e.printStackTrace();
				// Any read failure is reported as a JSON error, whatever the format. rsp stays
				// null, so parsing is skipped.
				errorCode = PARSE_JSON_ERROR;
			}
			// An empty body leaves result null with the code still 200. onPostExecute then reports
			// RESPONSE_ERROR with the no-data text.
			if(!TextUtils.isEmpty(rsp)){
				switch(mRequest.responseDataFormat){
					case Json:
						Gson gson = new Gson();
						try {
							// On 404 no typed response is built, so result stays null. For
							// example, if the body's code is 200, onPostExecute reports
							// RESPONSE_ERROR and adds the no-data text.
							if(statusCode!=HttpURLConnection.HTTP_NOT_FOUND){
								result = gson.fromJson(rsp, mResponseClazz);
								if(result != null) result.rawResult = rsp;
							}
							else{
								XmasStatusMsg statusMessage = buildStatusMessage(rsp);
								if(statusMessage==null){
									mErrorLog.append("Failed to convert json to objet: "+mResponseClazz+"\r\n");
								}else
									mErrorLog.append(statusMessage.message);
							}
						} catch (JsonParseException e) {
							errorCode = PARSE_JSON_ERROR;
							onExceptionThrown(e, "Failed to convert json to objet: "+mResponseClazz);
						}
						break;
					// These formats are not parsed. A new instance, which needs an accessible
					// no-argument constructor, carries the text in rawResult. If creating it
					// fails, the method returns null and the code stays 200.
					case Xml:
					case PlainText:
					case Html:
						try {
							result = mResponseClazz.newInstance();
							result.rawResult = rsp;
						} catch (Exception e) {
							e.printStackTrace();
							onExceptionThrown(e, "Failed to newInstance()");
							return null;
						}
						break;
				}
			}
		}else{
			try {
				result = mResponseClazz.newInstance();
				// For a 404, getInputStream returns null and the URL is reported as not found.
				result.binaryStream = getInputStream(resp);
				if(result.binaryStream == null){
					errorCode = URL_NOT_FOUND;
					mErrorLog.append(mRequest.mRequestUrl);
				}
			} catch (Exception e) {
				// The stream or instance could not be obtained. Nothing is added to the log, so
				// the user sees only the generic format message.
				errorCode = PARSE_STREAM_ERROR;
				e.printStackTrace();
			}
			
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(R2 result) {
		super.onPostExecute(result);
		if(isShowLoadingDialog){
			JQCustomDialog.getInst().cancelProgressDialog();
		}
		if(mRequestListener == null){
			return;
		}
		// Success needs both an untouched code and a non-null result. Otherwise the collected log
		// goes out with the stored code, or with RESPONSE_ERROR.
		if(errorCode == REQ_RESP_SUCCESS){
			if(result != null){
				mRequestListener.onNetworkResponseSucceed(result);
			}else{
				mErrorLog.append(mContext.getString(R.string.no_data));
				mRequestListener.onNetworkRequestError(RESPONSE_ERROR, mErrorLog.toString());
			}
		}else{
			mRequestListener.onNetworkRequestError(errorCode, mErrorLog.toString());
		}
	}

	private void onExceptionThrown(Exception e, String message){
		e.printStackTrace();
		LOG.e(message, e);
		mErrorLog.append(message+"\r\n"); 
	}
	
	/**
	 * Returns an empty string for a missing response or entity. Uses the request's encoding when
	 * one is set, otherwise the library default. consumeContent releases the entity after reading.
	 */
	private String getResultString(HttpResponse resp) throws Exception{
		String rsp = "";
		if(resp != null){
			StringBuffer sb = new StringBuffer();
			HttpEntity entity = resp.getEntity();
			if(entity != null){
				if(!TextUtils.isEmpty(mRequest.responseEncoding)){
					sb.append(EntityUtils.toString(entity, mRequest.responseEncoding));
				}else{
					sb.append(EntityUtils.toString(entity));
				}
				entity.consumeContent();
			}
			rsp = sb.toString();
			// Decryption runs only on non-empty text, and only when the request marks its reply as
			// encrypted.
			if(mRequest.isResponseEncrypted() && !TextUtils.isEmpty(rsp)){
				rsp = JQEncrypt.decrypt(rsp);
			}
		}
		return rsp;
	}
	
	/**
	 * Returns the entity's content stream unread, and only for 200 and 206 replies. Closing it is
	 * left to whoever reads result.binaryStream.
	 */
	private InputStream  getInputStream(HttpResponse resp) throws Exception{
		if(resp != null){
			 
			int statusCode = resp.getStatusLine().getStatusCode();
			if(statusCode == HttpURLConnection.HTTP_OK||statusCode==HttpStatus.SC_PARTIAL_CONTENT){
				return  resp.getEntity().getContent();
			}
		}
		
		return null;
	}
	
	/**
	 * AsyncTask calls this instead of onPostExecute for a cancelled task. That makes this the only
	 * place on that path where the listener is told and the dialog is hidden.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		LOG.d("NetworkRequestTask is cancelled, dismissing the JQCustomDialog.....");
		if(mRequestListener != null){
			mRequestListener.onNetworkRequestCancelled();
		}
		if(isShowLoadingDialog){
			JQCustomDialog.getInst().cancelProgressDialog();
		}
		
	}
}
