/*
 * Callback that receives a WebView together with the web source text parsed for it.
 */
package com.velnevik.lightapp.parsers.callback;

import android.webkit.WebView;

/**
 * 解析出网页资源后回调，返回WebView及解析的内容
 *
 */
public interface WebSourceParseCallback {
	void webSourceParseCallback(WebView webView, String webSource);
}
