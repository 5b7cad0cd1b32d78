/*
 * Runs one HTTP request off the UI thread as an AsyncTask and delivers a ResultData to a
 * JQUICallBack on the UI thread. A caller sets method and URL with open, optionally adds
 * parameters, encodings, encryption and a callback, then calls send. onPreExecute shows a progress
 * dialog whose cancel aborts the request. doInBackground checks connectivity, calls
 * JQBasicNetworkExt and maps the status or exception to one of the negative codes. onPostExecute
 * hands the result over and closes the dialog.
 */
package com.velnevik.baseclass.net.ext;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.velnevik.common.ResultData;
import com.velnevik.log.JQLogger;
import com.velnevik.ui.JQCustomDialog;
import com.velnevik.ui.JQUICallBack;
import com.velnevik.util.JQEncrypt;
import com.velnevik.util.JQUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 网络辅助类
 */
public class JQNetworkHelperExt extends AsyncTask<String, String, ResultData> {
	
	/**
	 * Negative codes stored in ResultData.error; ErrorMessageBoxExt maps them to messages.
	 */
	public static final int NO_NETWORK 				= -1;
	public static final int CONNECTION_SERVER_ERROR = -2;
	public static final int PARAMETER_ERROR 		= -3;
	public static final int PARSE_JSON_ERROR 		= -4;
	public static final int RESPONSE_ERROR 			= -5;
	public static final int HOST_ERROR				= -6;
	public static final int REQ_TIME_OUT 			= -9;
	
	private static final JQLogger LOG = JQLogger.getLogger(JQNetworkHelperExt.class);
	private String urlMethod = "post";
	private String reqUrl;
	/**
	 * Copied into result.what so one callback serving several requests can tell them apart;
	 * setCallBack(uicb) keeps this default.
	 */
	private int flag = 0xff666667;
	private JQUICallBack uicb;
	/**
	 * Set by the progress dialog's cancel listener; once true, onPostExecute drops the result.
	 */
	private boolean isCancel = false;
	private String progressMessage = null;

	private Context context;
	private List<NameValuePair> nameValueList = new ArrayList<NameValuePair>();
	public boolean progress = true;
	/**
	 * Static, so a value set through setXMasSessionId applies to every instance's later requests.
	 */
	private static String currentXmasSessionId;
	private JQBasicNetworkExt mBasicNetwork;
	private StringBuffer mErrorLog = new StringBuffer();
	private String postEncoding;
	private String resultEncoding;
	/**
	 * When true, every non-empty response body is passed through JQEncrypt.decrypt before it
	 * reaches the callback.
	 */
	private boolean isEncryptRequired = true;
	
	public JQNetworkHelperExt(Context context, int connectTimeout, int readDataTimeout) {
		super();
		this.context = context;
		mBasicNetwork = new JQBasicNetworkExt(connectTimeout, readDataTimeout, context);
	}
	
	public JQNetworkHelperExt(Context context){
		this(context, JQBasicNetworkExt.CONNECT_TIMEOUT, JQBasicNetworkExt.READ_DATA_TIMEOUT);
	}

	/**
	 * 设定是否进行加密传输
	 * @param isEncryptRequired
	 */
	public void setEncryptRequired(boolean isEncryptRequired) {
		this.isEncryptRequired = isEncryptRequired;
	}

	/**
	 * 打开一个通信
	 * @param method
	 * @param url
	 */
	public void open(String method, String url){
		// Compared case-insensitively with "get" in doInBackground; any other value, including
		// null, results in POST.
		this.urlMethod = method;
		this.reqUrl = url;
	}
	
	/**
	 * 设定回调接口
	 * @param uicb
	 */
	public void setCallBack(JQUICallBack uicb){
		this.uicb = uicb;
	}
	
	public void setCallBack(JQUICallBack uicb, int flag){
		this.uicb = uicb;
		this.flag = flag;
	}
	
	public void setPostEncoding(String postEncoding) {
		this.postEncoding = postEncoding;
	}

	public void setResultEncoding(String resultEncoding) {
		this.resultEncoding = resultEncoding;
	}

	public void setProgressMessage(String progressMessage) {
		this.progressMessage = progressMessage;
	}
	
	/**
	 * 执行一个请求
	 * <p>此方法执行后自动关闭当前连接 </p>
	 * @param param
	 */
	public void send(String param){
		// Each call runs on a new cached thread pool rather than the default AsyncTask executor.
		// An AsyncTask runs only once, so a second send on the same instance throws
		// IllegalStateException.
		executeOnExecutor(Executors.newCachedThreadPool(), param);
	}

	/**
	 * 执行一个带参数的请求
	 * <p>调用此方法前 先调用 addParm 方法，添加参数</p>
	 */
	public void send(){
		// Builds the body as "name=value&name=value", each name and value URL-encoded as UTF-8.
		// For a=1 and b=x&y it gives "a=1&b=x%26y". With no parameters the body is "".
		String param = "";
		if(nameValueList.size() > 0){
			for (NameValuePair nameValuePair : nameValueList) {
				try {
					param += URLEncoder.encode(nameValuePair.getName(), "UTF-8") + "="
							+ URLEncoder.encode(String.valueOf(nameValuePair.getValue()), "UTF-8") + "&";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// Drops the "&" appended after the last pair.
			param = param.substring(0, param.lastIndexOf("&"));
		}
		send(param);
	}
	
	public void addParam(String key, String value){
		// Pairs keep insertion order and duplicate keys are all sent; only send() reads them.
		nameValueList.add(new BasicNameValuePair(key, value));
	}
	
	/**
	 * Reads the whole entity as text, in resultEncoding when set, otherwise in EntityUtils'
	 * default charset handling. A null response or entity yields "". Exceptions from reading or
	 * decrypting propagate and become PARSE_JSON_ERROR in doInBackground.
	 */
	private String getResultString(HttpResponse resp) throws Exception {
		String resultData = "";
		if (resp != null) {
			StringBuffer result = new StringBuffer();
			HttpEntity entity = resp.getEntity();
			if (entity != null) {
				if(!TextUtils.isEmpty(resultEncoding)){
					result.append(EntityUtils.toString(entity, resultEncoding));
				}else{
					result.append(EntityUtils.toString(entity));
				}
				entity.consumeContent();
			}
			resultData = result.toString();
			if(isEncryptRequired && !TextUtils.isEmpty(resultData)){
				resultData = JQEncrypt.decrypt(resultData);
			}
		}
		return resultData;
	}
	
	@Override
	protected ResultData doInBackground(String... params) {
		// Only the first argument is read; send passes exactly one.
		String param = params[0];
		
		ResultData result = new ResultData();
		// Returns before any request is made, with NO_NETWORK as the code.
		if(!JQUtils.isNetworkAvailable(context)){
			result.setIsError(true);
       		result.error = NO_NETWORK; 
       		result.setErrorMessage("无网络链接");
       		return result;
		}
		
		if(!TextUtils.isEmpty(currentXmasSessionId)){
			mBasicNetwork.setXMasSessionId(currentXmasSessionId);
		}
		mBasicNetwork.httpRequestMethodType = "get".equalsIgnoreCase(urlMethod)
				? JQBasicNetworkExt.HTTP_REQUEST_METHOD_TYPE_GET : JQBasicNetworkExt.HTTP_REQUEST_METHOD_TYPE_POST;

		HttpResponse resp = null;
		try {
			resp = mBasicNetwork.getResponse(reqUrl, param, postEncoding);
			System.out.println("JQNetworkHelperExt 270 服务器返回的状态码： respCode= "
					+ resp.getStatusLine().getStatusCode());

			String resultData = null;

			if (result.error == 0) {
				int respCode = 0;
				if (resp != null && resp.getStatusLine() != null) {
					respCode = resp.getStatusLine().getStatusCode();
				}

				// Bodies of both 200 and 404 responses are read and returned. Any other status,
				// e.g. 500, becomes HOST_ERROR with an empty result string.
				if (respCode == HttpStatus.SC_OK || respCode == HttpStatus.SC_NOT_FOUND) {
					try {
						resultData = getResultString(resp);
						System.out
								.println("JQNetworkHelperExt 310 服务器返回的结果： respCode= "
										+ respCode + "  00    " + resultData);
					} catch (Exception e) {
						e.printStackTrace();
						result.setIsError(true);
						result.error = PARSE_JSON_ERROR;
						result.setErrorMessage("解析数据失败");
					}
				} else {
					if (resp != null && resp.getStatusLine() != null) {
						result.error = HOST_ERROR;
						result.setIsError(true);
						result.setErrorMessage("找不到服务器");
					} else {
						result.setIsError(true);
						result.error = RESPONSE_ERROR;
						result.setErrorMessage("请求服务器错误");
					}
				}
			}
			// The result string is never null; every error path leaves it empty.
			result.setResultString(resultData == null ? "" : resultData);

			result.what = flag;
		} catch (UnsupportedEncodingException e) {
			result.setIsError(true);
       		result.error = RESPONSE_ERROR;
       		result.setErrorMessage("不支持的数据编码错误");
       		onExceptionThrown(e, "Encoding Unsupported when requesting: " + reqUrl);
		} catch (ClientProtocolException e) {
			result.setIsError(true);
			result.error = RESPONSE_ERROR;
			result.setErrorMessage("网络连接池异常");
			onExceptionThrown(e, "ClientProtocolException thrown when requesting: " + reqUrl);
		} catch (ConnectTimeoutException e) {
			result.setIsError(true);
			result.error = REQ_TIME_OUT;
			result.setErrorMessage("连接超时！");
		} catch (SocketTimeoutException e) {
			result.setIsError(true);
			result.error = REQ_TIME_OUT;
			result.setErrorMessage("连接超时！");
		} catch (IOException e) {
			result.setIsError(true);
			result.error = RESPONSE_ERROR;
			onExceptionThrown(e, "IOException thrown when requesting: " + reqUrl);
       		result.setErrorMessage("请求服务器错误");
		} catch (Exception e) {
			e.printStackTrace();
			result.setIsError(true);
			result.error = RESPONSE_ERROR;
			result.setErrorMessage("请求服务器错误，找不到服务器");
			onExceptionThrown(e, "Exception thrown when getResultString from the response.");
		}finally{
       		// Closes the response stream on every path, success or failure. getContent can throw
       		// IllegalStateException, which is caught here.
       		try {
       			if(resp != null){
       				HttpEntity entity = resp.getEntity();
       				if(entity != null){
       					InputStream is = entity.getContent();
       					if(is != null){
       						is.close();
       					}
       				}
       			}
       		} catch(IllegalStateException e){
       			e.printStackTrace();
       		}catch (IOException e) {
				e.printStackTrace();
			}
       	}
		return result;
	}
	
	@Override
	protected void onPostExecute(ResultData result) {
		// After a user cancel the callback is skipped; the cancel listener has already dismissed
		// the dialog.
		if(isCancel)
			return;
		// The callback is called without a null check, so setCallBack must be called before send.
		uicb.callBack(result);
		
		if(progress)
			JQCustomDialog.getInst().cancelProgressDialog();
	}

	@Override
	protected void onPreExecute() {
		if(progress){
			DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Set before aborting so that a result arriving later is ignored by
					// onPostExecute.
					isCancel = true;
					mBasicNetwork.cancelRequest();
					dialog.dismiss();
				}
			};
			
			JQCustomDialog.getInst()
							.setOnCancelListener(onCancelListener)
			 				.showProgressDialog(context, progressMessage);
			
			// Only logged when the dialog is requested, i.e. when progress is true.
			LOG.d("showProgressDialog..");
		}
	}
	
	public JQCustomDialog getLoadingProgressDialog(){
		return JQCustomDialog.getInst();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(mBasicNetwork != null)
			mBasicNetwork.cancelRequest();
	}
	
	public static void setXMasSessionId(String currentXmasSessionId){
		JQNetworkHelperExt.currentXmasSessionId = currentXmasSessionId;
	}
	
	/**
	 * Prints the trace, logs errMsg with the exception and appends errMsg plus CRLF to mErrorLog,
	 * which only ever grows.
	 */
	private void onExceptionThrown(Exception e, String errMsg){
		e.printStackTrace();
		LOG.e(errMsg, e);
		mErrorLog.append(errMsg + "\r\n");
	}
}
