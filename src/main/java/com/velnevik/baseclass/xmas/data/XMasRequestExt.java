/*
 * Assembles the parameters of one request as a JSON envelope with a "sys" object of system fields
 * and a "biz" object of business fields. Callers add business fields with addBizParam, or replace
 * them all with setBizParamsJsonString. They then call getRequestParams or getRawRequestParams,
 * and each of these first fills the system fields through initDefaultParams. Subclasses supply the
 * app code and key code used there. When request encryption is on, getRequestParams passes the
 * business part through JQEncrypt.encrypt and embeds the result as a quoted string.
 */
package com.velnevik.baseclass.xmas.data;

import android.os.Build;
import android.text.TextUtils;

import com.velnevik.common.JQDeviceInformation;
import com.velnevik.log.JQLogger;
import com.velnevik.util.JQEncrypt;
import com.velnevik.xmas.data.ResponseDataFormat;
import com.velnevik.xmas.data.XMasRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求参数格式: {"sys":{...系统参数...}, "biz":{...业务参数...}}
 */
public abstract class XMasRequestExt {
	private static final JQLogger LOG = JQLogger.getLogger(XMasRequest.class);
	public String mRequestUrl;
	public String sessionId;
	public ResponseDataFormat responseDataFormat = ResponseDataFormat.Json;
	public String waitingPromptMessage;
	/**
	 * Set only by the four-argument constructor; the two-argument one leaves both flags false.
	 */
	private boolean isRequestEncrypted = false;
	private boolean isResponseEncrypted = false;
	
	public String responseEncoding = "UTF-8";
	private JSONObject mBizJson = new JSONObject();
	private JSONObject mSysJson = new JSONObject();
	/**
	 * When non-empty, getRequestParams sends this text as the business part instead of mBizJson;
	 * getRawRequestParams ignores it.
	 */
	private String mBizJsonString = null;
	private List<NameValuePair> mBizParams = new ArrayList<NameValuePair>();

	private List<NameValuePair> mSysParams = new ArrayList<NameValuePair>();

	protected String mRequestMethod;
	
	public XMasRequestExt(String requestUrl, String method){
		mRequestUrl = requestUrl;
		mRequestMethod = method;
	}
	
	public XMasRequestExt(String requestUrl, String method, boolean requestEncrypted, boolean responseEncrypted){
		mRequestUrl = requestUrl;
		mRequestMethod = method;
		isRequestEncrypted = requestEncrypted;
		isResponseEncrypted = responseEncrypted;		
	}
	
	public abstract String getAppCode();
	public String getDeviceType(){
		return "Android";
	}
	public abstract String getKeyCode();
	
	/**
	 * Runs every time the parameters are built, but addSysParam keeps the first value for each
	 * key. Repeated calls therefore add nothing, and a later change to the method or codes does
	 * not reach an instance that has already built once.
	 */
	protected void initDefaultParams(){
		try {
			addSysParam("method", mRequestMethod);
			addSysParam("appcode", getAppCode());
			addSysParam("devicetype", getDeviceType());
			// Sent as the text "true" or "false".
			addSysParam("encryptdata", isRequestEncrypted()+"");
			addSysParam("keycode", getKeyCode());
			// 如果API在29及以上，获取不到设备唯一标识，直接传空
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				addSysParam("deviceid", "");
			} else {
				addSysParam("deviceid", JQDeviceInformation.getIMEI());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends to the pair list and puts into the JSON object. A repeated key adds a second pair
	 * but overwrites the JSON value: adding "a"="1" then "a"="2" leaves two pairs but {"a":"2"}.
	 */
	public void addBizParam(String key , String value) throws JSONException{
		mBizParams.add(new BasicNameValuePair(key, value));
		mBizJson.put(key, value);		
	}
	
	/**
	 * The first value for a key wins; later calls with the same key are ignored.
	 */
	private void addSysParam(String key , String value) throws JSONException{
		if (!mSysJson.has(key)) {
			mSysParams.add(new BasicNameValuePair(key, value));
			mSysJson.put(key, value);
		}
	}
	
	/**
	 * Returns the live object, so changes the caller makes go into the next request built.
	 */
	public JSONObject getBizJsonParams(){
		return mBizJson;
	}
	
	public JSONObject getSysJsonParams(){
		return mSysJson;
	}
	
	public void setBizParamsJsonString(String jsonString){
		mBizJsonString = jsonString;
	}

	
	public List<NameValuePair> getBizParams(){
		return mBizParams;
	}
	
	public List<NameValuePair> getSysParams(){
		return mSysParams;
	}


	/**
	 * Always emits the business fields as a plain JSON object, ignoring both the encryption flag
	 * and any custom JSON string. On a JSON error the partly filled envelope is still returned.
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
	 * Produces exactly one pair named "xmas-json"; its value is null when building or encryption
	 * throws.
	 */
	public List<NameValuePair> getRequestParams() {
		List<NameValuePair> args = new ArrayList<NameValuePair>(1);
		JSONObject requestJson = new JSONObject();
		String xmasJson = null;
		try {
			initDefaultParams();
			LOG.i("RequestParams-Sys:", mSysJson.toString());
			requestJson.put("sys", mSysJson);
			if (isRequestEncrypted()) {
				String encryptedJson = null;
				if(!TextUtils.isEmpty(mBizJsonString)){
					LOG.i("XMasRequestExt185-自定义业务参数加密前:", mBizJsonString);
					encryptedJson = JQEncrypt.encrypt(mBizJsonString);
					// Serializes the envelope holding only "sys", drops its closing brace and
					// appends the business part, so {"sys":{...}} becomes
					// {"sys":{...},"biz":"<cipher text>"}.
					String result = requestJson.toString();
					result = result.substring(0,result.length()-1);
					xmasJson = result+",\"biz\":"+"\""+encryptedJson+"\""+"}";
				}else{
					encryptedJson = JQEncrypt.encrypt(mBizJson.toString());
					String result = requestJson.toString();
					result = result.substring(0,result.length()-1);
					xmasJson = result+",\"biz\":"+"\""+encryptedJson+"\""+"}";
				}
			} else {
				if(!TextUtils.isEmpty(mBizJsonString)){
					LOG.i("XMasRequestExt200-自定义业务参数:", mBizJsonString);
					String result = requestJson.toString();
					result = result.substring(0,result.length()-1);
					// The custom string goes in unquoted, so it must itself be valid JSON for the
					// envelope to parse.
					xmasJson = result+",\"biz\":"+mBizJsonString+"}";
				}else{
					requestJson.put("biz", mBizJson);
					xmasJson = requestJson.toString();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			xmasJson = null;
			LOG.e("The request parameters is invalid for Json.", e);
		} catch (Exception e) {
			e.printStackTrace();
			xmasJson = null;
			LOG.e("The request parameters is failed to encrypted.", e);
		}
		args.add(new BasicNameValuePair("xmas-json", xmasJson));
		return args;

	}

	public boolean isRequestEncrypted() {
		return isRequestEncrypted;
	}

	public boolean isResponseEncrypted() {
		return isResponseEncrypted;
	}

}
