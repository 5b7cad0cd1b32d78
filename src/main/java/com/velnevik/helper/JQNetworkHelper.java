/*
 * Runs one HTTP request off the main thread with AsyncTask and hands a ResultData to a
 * JQUICallBack on the main thread. A caller sets the method and URL with open, adds parameters and
 * a callback, then calls send. onPreExecute may show a progress dialog whose cancel marks the task
 * cancelled and aborts the request. doInBackground checks connectivity, sends through
 * JQBasicNetwork, and reads and optionally decrypts the body; onPostExecute then calls back unless
 * cancelled. Failures come back as negative error codes in the result rather than as exceptions.
 */
package com.velnevik.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.velnevik.common.ResultData;
import com.velnevik.log.JQLogger;
import com.velnevik.net.JQBasicNetwork;
import com.velnevik.ui.JQCustomDialog;
import com.velnevik.ui.JQUICallBack;
import com.velnevik.util.JQEncrypt;
import com.velnevik.util.JQUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class JQNetworkHelper extends AsyncTask<String, String, ResultData> {
	private static final JQLogger LOG = JQLogger.getLogger(JQNetworkHelper.class);
	public static final int NO_NETWORK = -1; //网络没连接
	public static final int CONNECTION_SERVER_ERROR = -2; //连接服务器错误
	public static final int PARAMETER_ERROR = -3; //无法设置请求参数的错误
	public static final int PARSE_JSON_ERROR = -4; //不能正确的解析Json错误
	public static final int RESPONSE_ERROR = -5; //响应错误
	public static final int HOST_ERROR = -6;
	/**
	 * Static, so one value is shared by every instance; null or empty means no session id is
	 * attached to the request.
	 */
	private static String currentXmasSessionId;
	private Context context;
	private String reqUrl; //请求url
	private String urlMethod = "post";
	private String postEncoding; //Post请求参数编码
	private String resultEncoding; //返回结果解码
	private JQBasicNetwork mBasicNetwork;
	private JQUICallBack uicb; //成功接收信息之后回调页面的接口实现
	/**
	 * Copied into ResultData.what so the callback can tell requests apart; this default applies
	 * unless setCallBack(cb, flag) is used.
	 */
	private int flag = -10066329; //通讯唯一标志
	private boolean isCancel = false;
	private String progressMessage = null;   //用于显示进度条中的信息
	
	//私有变量
	private List<NameValuePair> nameValueList = new ArrayList<NameValuePair>();
	
	public boolean progress = true;   //默认是显示进度条

	/**
	 * When true, a non-empty response body is passed through JQEncrypt.decrypt before being
	 * returned.
	 */
	private boolean isEncryptRequired = true;

	public void setEncryptRequired(boolean isEncryptRequired) {
		this.isEncryptRequired = isEncryptRequired;
	}

	public JQNetworkHelper(Context context, int connectionTimeout, int readTimeout){
		this.context = context;
		mBasicNetwork = new JQBasicNetwork(connectionTimeout,readTimeout);
	}

	public JQNetworkHelper(Context context) {
		this(context, JQBasicNetwork.CONNECT_TIMEOUT, JQBasicNetwork.READ_DATA_TIMEOUT);
	}


	/**
	 * 设置请求参数
	 * @param urlMethod 请求方式为get或post
	 * @param url 请求服务器的地址
	 */
	public void open(String urlMethod, String url) {		
		this.urlMethod = urlMethod;
		reqUrl = url;
	}

	/**
	 * Must be set before send, since onPostExecute calls it whenever the task was not cancelled.
	 */
	public void setCallBack(JQUICallBack cb) {
		this.uicb = cb;
	}
	
	public void setCallBack(JQUICallBack cb , int flag){
		this.uicb = cb;
		this.flag = flag;
	}

	public void setPostEncoding(String postEncoding) {
		this.postEncoding = postEncoding;
	}

	public void setResultEncoding(String resultEncoding) {
		this.resultEncoding = resultEncoding;
	}
	
	public void setProgressMessage(String progMsg) {
		this.progressMessage = progMsg;
	}

	/**
	 * 请求参数key:value添加
	 * @param parameter 请求参数key
	 * @param value	value对应的请求参数值
	 */
	public void addParam(String parameter, String value) {
		nameValueList.add(new BasicNameValuePair(parameter, value));
	}


	/**
	 * 手工提交数据
	 * @param parameter
	 */
	public void send(String parameter) {
		// AsyncTask.execute may run only once per instance, so each helper sends a single request,
		// and a second send throws.
		this.execute(parameter);
	}

	/**
	 * 将添加的参数拼成String
	 */
	public void send(){
		String parameter = "";
		// Joins the pairs, each name and value URL-encoded as UTF-8: a=1 and b=x&y become
		// "a=1&b=x%26y" once the trailing '&' is removed. An empty list sends "".
		if(nameValueList.size()>0){
			for(NameValuePair nvp : nameValueList){
				try {
					parameter += URLEncoder.encode(nvp.getName(), "UTF-8") + "="
							+ URLEncoder.encode(String.valueOf(nvp.getValue()), "UTF-8") + "&";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			parameter = parameter.substring(0, parameter.lastIndexOf("&"));
		}
		send(parameter);
	}

	/**
	 * Returns "" for a null response or for any status other than 200. With resultEncoding null,
	 * EntityUtils takes the charset from the entity or falls back to its default.
	 */
	private String getResultString(HttpResponse response) throws IllegalStateException, Exception {
        String result = "";
        if (response != null) {
            StringBuffer buffer = new StringBuffer();
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                if (resultEncoding != null){
                    buffer.append(EntityUtils.toString(entity, resultEncoding));
                } else {
                    buffer.append(EntityUtils.toString(entity));
                }
            }
            result = buffer.toString();
            if (isEncryptRequired && !TextUtils.isEmpty(result)) {
            	result = JQEncrypt.decrypt(result);
            }
        }
        return result;
    }


	@Override
	protected ResultData doInBackground(String... params) {
		String parameterStr = params[0];
		ResultData resultData = new ResultData();
		String result = "";
		// With no network no request is made and the result string stays empty.
		if (!JQUtils.isNetworkAvailable(context)) {
			resultData.setIsError(true);
			resultData.error = NO_NETWORK;
			resultData.setErrorMessage("网络没连接");
		} else {
			//建立连接
			HttpResponse response = null;
			try {
				if (!TextUtils.isEmpty(currentXmasSessionId)) {
					// Copies the session id shared across helpers into this helper's network
					// object before the request is sent.
					mBasicNetwork.setXMasSessionId(currentXmasSessionId);
				}
				mBasicNetwork.method = urlMethod;
				response = mBasicNetwork.getResponse(reqUrl, parameterStr, postEncoding);
			} catch (UnsupportedEncodingException e) {
				Log.e("JQNetworkHelper.doInbackground", "HTTP设置请求参数错误");
				resultData.setIsError(true);
				resultData.setErrorMessage("服务器请求参数错误");
				resultData.error = PARAMETER_ERROR;
				resultData.addError(e);
			} catch (ClientProtocolException e) {
				// There was a protocol error
				Log.e("JQNetworkHelper.doInbackground", "HttpClient执行错误,请确认服务器是否正确");
				resultData.setIsError(true);
				resultData.setErrorMessage("未找到服务器..");
				resultData.error = CONNECTION_SERVER_ERROR;
				resultData.addError(e);
			} catch (IOException e) {
				// There was an IO Stream related error
				Log.e("JQNetworkHelper.doInbackground", "HttpClient执行错误，请确认服务器是否存在");
				resultData.setIsError(true);
				resultData.setErrorMessage("IOException错误，请检查参数或者访问的服务器是否正确..");
				resultData.error = CONNECTION_SERVER_ERROR;
				resultData.addError(e);
			}
			catch (IllegalArgumentException e) {
				Log.e("JQNetworkHelper.doInbackground", "HttpClient执行错误，请确认服务器是否存在");
				resultData.setIsError(true);
				resultData.setErrorMessage("IllegalArgumentException错误，请检查参数或者访问的服务器是否正确..");
				resultData.error = HOST_ERROR;
				resultData.addError(e);
			}

			// Runs even after a connection failure. The response is then null and yields "", so
			// the error code set above stays unchanged.
			try {
				result = getResultString(response);
			} catch (IllegalStateException e) {
				Log.e("JQNetworkHelper.doInbackground", "HttpResponse解析错误，请检查返回信息是否正确");
				resultData.setIsError(true);
				resultData.error = RESPONSE_ERROR;
				resultData.setErrorMessage("IllegalStateException错误："+"Http请求返回的信息不正确");
				resultData.addError(e);
			} catch (Exception e) {
				Log.e("JQNetworkHelper.doInbackground", "HttpResponse解析错误，请检查返回信息是否正确");
				resultData.setIsError(true);
				resultData.error = RESPONSE_ERROR;
				resultData.setErrorMessage("Exception错误："+"HttpResponse请求内容有错误，请检查是否有返回内容。"+e.getMessage());
				resultData.addError(e);
			}

		}
		resultData.setResultString(result);
		// Set on every path, including errors, so the callback always receives the request's tag.
		resultData.what = this.flag;
		return resultData;

	}


	@Override
	protected void onPostExecute(ResultData resultData) {
		// After a user cancel, neither the callback runs nor is the dialog closed here, because
		// the cancel listener has already dismissed it.
		if (!this.isCancel) {
			this.uicb.callBack(resultData);
			if (progress) JQCustomDialog.getInst().cancelProgressDialog();
		}
	}

	@Override
	protected void onPreExecute() {    	
		if (progress)   {
			JQCustomDialog.getInst().setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Marks this task cancelled so onPostExecute skips the callback, then aborts
					// the request that is still running.
					JQNetworkHelper.this.isCancel = true;
					mBasicNetwork.cancelRequest();
					dialog.dismiss();
				}
			}).showProgressDialog(this.context, progressMessage);
			LOG.d("showProgressDialog..");
		}
	}
	
	/**
	 * 可用这个方法获得进度条实例然后进行其他设置
	 * @return
	 */
	public JQCustomDialog getLoadingProgressDialog() {
		return JQCustomDialog.getInst();
	}

	/*
     * 此处调用了cancelRequest()
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        // Aborts any request still open when the helper is garbage-collected.
        super.finalize();
        if (mBasicNetwork != null) {
            mBasicNetwork.cancelRequest();
        }
    }

    public static void setXMasSessionId(String xmasSessionId) {
		// Affects requests started after this call, on every helper.
		currentXmasSessionId = xmasSessionId;
	}

}
