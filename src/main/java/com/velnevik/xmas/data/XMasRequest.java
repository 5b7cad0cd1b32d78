/*
 * Builds the request body for a remote call as one form field named "xmas-json", holding a "sys"
 * object of call metadata and a "biz" object of business parameters. Each building call first adds
 * the default sys entries, and the method name, app code, device type, encryption flag and key
 * code come from the fields and subclass hooks. Only `getRequestParams` encrypts biz, and only
 * when the request flag is set. Each parameter is kept both as a JSON entry and as a name/value
 * pair.
 */
package com.velnevik.xmas.data;

import com.velnevik.log.JQLogger;
import com.velnevik.util.JQEncrypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装查询参数的基类。
 *
 */
public abstract class XMasRequest {
	
	private static final JQLogger LOG = JQLogger.getLogger(XMasRequest.class);
	

	/**
	 * 本次调用对应的会话标识。
	 */
	public String sessionId;
	
	/**
	 * 请求时等待的提示语句。
	 */
	public String waitingPromptMessage;
	
	/**
	 * 服务器端返回的响应数据的格式。<p>
	 * 默认为 ResponseDataFormat.Json ，表示服务器端返回的数据为JSON格式。
	 */
	public ResponseDataFormat responseDataFormat = ResponseDataFormat.Json;
	
	/**
	 * 标识请求参数是否需要被加密的布尔型变理。
	 */
	private boolean isRequestEncrypted = false;
	
	/**
	 * 标识响应结果是否已被加密的布尔型变理。
	 */
	private boolean isResponseEncrypted = false;
	
	/**
	 * 执行请求后，服务器端返回的响应内容的编码。
	 */
	public String responseEncoding = "UTF-8";
	
	/**
	 * 请求时，提交的参数数量只能有一个，即为"xmas-json"。<p>
	 * 值为一个JSON格式的字符串（其中 biz 部分可被加密）：<pre>
	 * {@code
	 * {
     *   "sys": {
     *     "appcode":"",
     *     "devicetype": "Android",
     *     "encryptdata": "true",
     *     "keycode": "",
     *     "method": ""
     *   },
     *   "biz":{}
     * }
     * }
     * </pre>
	 */
	private JSONObject mBizJson = new JSONObject();
	
	/**
	 * `has()` on this object is the only duplicate check for sys keys, so it and `mSysParams` must
	 * always be updated together.
	 */
	private JSONObject mSysJson = new JSONObject();
	
	/**
	 * Repeated business keys all stay in this list, while `mBizJson.put` keeps only the last
	 * value; adding "id" twice gives two pairs but one JSON entry.
	 */
	private List<NameValuePair> mBizParams = new ArrayList<NameValuePair>();
	
	private List<NameValuePair> mSysParams = new ArrayList<NameValuePair>();
	
	/**
	 * 请求地址。
	 */
	public String mRequestUrl;
	
	/**
	 * 远程请求的方法名称。
	 */
	protected String mRequestMethod;
	
	
	public XMasRequest(String requestUrl, String requestMethod) {
		this.mRequestUrl = requestUrl;
		this.mRequestMethod = requestMethod;
	}
	
	public XMasRequest(String requestUrl, String requestMethod, boolean reqEncrypted, boolean rspEncrypted) {
		this.mRequestUrl = requestUrl;
		this.mRequestMethod = requestMethod;
		this.isRequestEncrypted = reqEncrypted;
		this.isResponseEncrypted = rspEncrypted;
	}
	
	/**
	 * This runs on every build, but because `addSysParam` ignores existing keys, a sys value added
	 * earlier, such as a custom "devicetype", overrides the default.
	 */
	protected void initDefaultParams() {
		try {
			addSysParam("method", mRequestMethod);
			addSysParam("appcode", getAppCode());
			addSysParam("devicetype", getDeviceType());
			// The flag is sent as the text "true" or "false", not as a JSON boolean.
			addSysParam("encryptdata", "" + isRequestEncrypted());
			addSysParam("keycode", getKeyCode());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addBizParam(String key, String value) throws JSONException {
		mBizParams.add(new BasicNameValuePair(key, value));
		mBizJson.put(key, value);
	}
	
	/**
	 * The first value for a key wins, and later calls for that key are ignored with no error.
	 */
	protected void addSysParam(String key, String value) throws JSONException {
		if(!mSysJson.has(key)) { // 避免重复添加。
			mSysParams.add(new BasicNameValuePair(key, value));
			mSysJson.put(key, value); 
		}
	}
	
	/**
	 * `getSysParams` is empty until a build method has run `initDefaultParams`.
	 */
	public List<NameValuePair> getBizParams() {
		return mBizParams;
	}
	
	public List<NameValuePair> getSysParams() {
		return mSysParams;
	}
	
	/**
	 * 获取未加密的原始请求参数。
	 * @return 包含 sys 与 biz 两部分的JSON字符串。
	 */
	public String getRawRequestParams() {
		JSONObject requestJson = new JSONObject();
		try {
			initDefaultParams();
			requestJson.put("sys", mSysJson);
			requestJson.put("biz", mBizJson);
		} catch (JSONException e) {
			e.printStackTrace();
			LOG.e("The request parameters is invalid for Json.", e);
		} catch (Exception e) {
			e.printStackTrace();
			LOG.e("The request parameters is failed to encrypted.", e);
		}
		
		return requestJson.toString();
	}
	
	/**
	 * A one-element list is always returned; on an exception the field still carries whatever had
	 * been put so far, for example "{}" if adding sys failed.
	 */
	public List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		
		JSONObject requestJson = new JSONObject();
		try {
			initDefaultParams();
			LOG.i("RequestParams-Sys:", mSysJson.toString());
			requestJson.put("sys", mSysJson);
			
			LOG.i("RequestParams-Biz:", mBizJson.toString());
			if(isRequestEncrypted()) {
				// When encrypted, biz becomes a string value instead of a nested object, while sys
				// stays readable.
				requestJson.put("biz", JQEncrypt.encrypt(mBizJson.toString()));
			} else {
			    requestJson.put("biz", mBizJson);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			LOG.e("The request parameters is invalid for Json.", e);
		} catch (Exception e) {
			e.printStackTrace();
			LOG.e("The request parameters is failed to encrypted.", e);
		}
		
		params.add(new BasicNameValuePair("xmas-json", requestJson.toString()));
		return params;
	}

	public boolean isRequestEncrypted() {
		return isRequestEncrypted;
	}

	public boolean isResponseEncrypted() {
		return isResponseEncrypted;
	}
	
	/**
	 * 获取当前应用配置的 AppCode 标识。
	 * @return 当前应用配置的 AppCode 标识。
	 */
	public abstract String getAppCode();
	
	/**
	 * 获取当前设备的类型标识。
	 * @return 当前设备的类型标识。如：Android、Symbian、iPhone、Windows Phone 等任意字符串，默认为 "Android"。
	 */
	public String getDeviceType() {
		return "Android";
	};
	
	/**
	 * 获取当前应用配置的 KeyCode 标识。
	 * @return 获取当前应用配置的 KeyCode 标识。
	 */
	public abstract String getKeyCode();
	
}
