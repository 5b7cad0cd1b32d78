/*
 * Builds a request body of the form xmas-json={"biz":...,"sys":...}. sys is a fixed set of fields
 * plus the method name, and biz collects the caller's parameters. The encryption switch is static,
 * so setting it on one instance changes it for every instance. toString encrypts and URL-encodes
 * biz when the switch is on, toString2 encrypts without URL-encoding, and toString(String) always
 * sends biz as plain JSON.
 */
package com.velnevik.lightapp;

import android.util.Log;

import com.velnevik.common.JQKeyValue;
import com.velnevik.util.JQEncrypt;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CJParameter {
	private JQEncrypt jqen = new JQEncrypt();
	private JSONObject sysObj = null;
	private JSONObject bizObj = null;
	/**
	 * Shared by all instances; read by toString and toString2.
	 */
	public static boolean isEncryptData;

	public CJParameter() throws JSONException {
		sysObj = new JSONObject(
				"{\"diviceid\":\"88888888\",\"appcode\":\"moa\",\"compressdata\":\"false\",\"encryptdata\":\"false\",\"keycode\":\"YOUR_KEYCODE\"}");
		sysObj.putOpt("",bizObj);
		bizObj = new JSONObject();
	}

	public void addParam(JQKeyValue keyValue) throws JSONException {
		// Adding the same key twice keeps only the last value.
		bizObj.put(keyValue.getKey(), keyValue.getValue());
	}

	public void setMethod(String m) throws JSONException {
		sysObj.put("method",m);
	}
	
	public boolean isEncryptData(){
		return isEncryptData;
	}
	public void setEncryptData(boolean isEncrypt){
		isEncryptData = isEncrypt;
	}
	
	public String toString() {
		Log.d("===par=======", "======== bizObj.toString():"+bizObj.toString());
		String result = "";//xmas-json
		System.out.println("CJParameter---isEncryptData:"+isEncryptData);
		// With encryption on, biz becomes a quoted string; if encryption throws, encryStr stays
		// empty and the body carries "biz":"".
		if (isEncryptData) {
			String encryStr = "";
			try {
				System.out.println("bizObj.toString()---:"+bizObj.toString());
				encryStr = jqen.encrypt(bizObj.toString());
				// The one-argument URLEncoder.encode uses the platform default charset and is
				// deprecated, which is why deprecation warnings are suppressed on the class.
				encryStr = URLEncoder.encode(encryStr);
			} catch (Exception e) {
				e.printStackTrace();
			} 
			result = "xmas-json={\"biz\":\"" + encryStr + "\",\"sys\":"
					+ sysObj.toString() + "}";
		} else {
			// Without encryption, a parameter a=1 gives xmas-json={"biz":{"a":1},"sys":{...}}.
			result = "xmas-json={\"biz\":" + bizObj.toString() + ",\"sys\":"
					+ sysObj.toString() + "}";

		}
		return result;
	}
	
	/**
	 * inputStr is not used; the body is always built with biz as plain JSON.
	 */
	public String toString(String inputStr) {
		String result = "";//xmas-json
		result = "xmas-json={\"biz\":" + bizObj.toString() + ",\"sys\":"
				+ sysObj.toString() + "}";
		return result;
	}
	
	
	public String toString2() {
		String result = "";//xmas-json
		if (isEncryptData) {
			String encryStr = "";
			try {
				System.out.println("bizObj.toString()---:"+bizObj.toString());
				encryStr = jqen.encrypt(bizObj.toString());
			} catch (Exception e) {
				e.printStackTrace();
			} 
			result = "xmas-json={\"biz\":\"" + encryStr + "\",\"sys\":"
					+ sysObj.toString() + "}";
		} else {
			result = "xmas-json={\"biz\":" + bizObj.toString() + ",\"sys\":"
					+ sysObj.toString() + "}";
		}
		return result;
	}

}
