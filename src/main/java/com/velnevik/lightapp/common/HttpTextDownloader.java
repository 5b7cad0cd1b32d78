/*
 * Fetches a URL as text, first replacing the "[server]" and "[port]" placeholders with the values
 * stored in JQObjectStores, each only when it is not empty. The body is read line by line in the
 * given charset. On any failure the text read so far is returned, possibly an empty string but
 * never null.
 */
package com.velnevik.lightapp.common;

import android.text.TextUtils;

import com.velnevik.common.JQObjectStores;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @Description: http文本下载器
 *
 */
public class HttpTextDownloader {

	public static String readText(String url,String charset) {
		if (!TextUtils.isEmpty((String) JQObjectStores.getInst().getObject("netServer"))) {
			url = url.replaceAll("\\[server\\]",
					(String) JQObjectStores.getInst().getObject("netServer"));			
 		}
		if (!TextUtils.isEmpty((String) JQObjectStores.getInst().getObject("netPort"))) {
			url = url.replaceAll("\\[port\\]",
					(String) JQObjectStores.getInst().getObject("netPort"));			
 		}		 
		StringBuffer sb = new StringBuffer();
		HttpURLConnection conn = null;
		BufferedReader br = null;
		try {
			URL textUrl = new URL(url);
			conn = (HttpURLConnection) textUrl.openConnection();
			br = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), charset));
			String line = null;
			while ((line = br.readLine()) != null) {
				// Every line, including the last, gets a CRLF appended, so a non-empty result
				// always ends in "\r\n" whatever the server's line endings were.
				sb.append(line + "\r\n");
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(br != null){
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();
	}

 

}
