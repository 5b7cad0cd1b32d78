/*
 * Defines the callbacks that CustomJavaScript forwards page requests to. The object hosting the
 * WebView implements it, and the bridge reaches it by casting its own context. Methods that take a
 * WebView receive the bridge's view together with the name of a script callback, so results can go
 * back to the page that asked. removePageBetween is the only method that returns a value, and the
 * bridge hands it straight back to script.
 */
package com.velnevik.lightapp.common;

import android.webkit.WebView;

public interface CustomJavaScriptInterface {
	 public void openPage(WebView webview,String layoutType, String layoutText,
			String parameters, String pageName, boolean isFinish, String direction, boolean dialogTheme);

	public void exit();
	
	public void openFile(String filePath);
	
	public void openSelectDialog(WebView webView, String[] items,
			boolean multiChose, String callback);

	/**
	 * 文件下载
	 * 
	 * @param url 文件的下载url
	 * @param sessionId 会话ID
	 * @param savePath 文件保存目录
	 * @param openAfterDownload 是否下载完成后，自动打开文件
	 */
	public void download(String url, String sessionId, String savePath, boolean openAfterDownload);
	
	/**
	 * Every argument, including isEncrypt and autoOpen, arrives as a String exactly as the page
	 * passed it; any parsing is left to the implementation.
	 */
	public void downloadEx(String url,String postData,String isEncrypt,String headers,String saveFolder,String autoOpen);
	
	public void openDateDialog(WebView webview,String currentDate,String format,String callback);

	public void openTimeDialog(WebView webview,String currentTime,String format,String callback);
	
	public void openCamera(WebView webview,String photoFolder,String photoName,String callback);
	
	public void uploadPhotos(WebView webview,String url,String sessionId,String params,String[] filePathList ,String callback);
	
	public void doCall(String telephone);
	
	public void openSMS(String[] phones, String content);
	
	public void openMail(String[] to, String[] cc, String[] bcc,String subject,String message);
	
	/**
	 * CustomJavaScript's overloads always supply both values, defaulting to step 1 and "right".
	 */
	public void goBack(int step,String direction);
	
	public void ajax(WebView webview,String url, String params, String sessionId, boolean isEncrypt, String callback);
	
	public void goBackTo(String pageName, String direction);
	
	public boolean removePageBetween(String firstPage, String lastPage);
	
	public void restart();
	
	public void removeAllPage();
	
	public void removePageByName(String pageName);
	/**
	 *   动态设置主界面背景
	 * @param bgName
	 */
	public void setBackGround(String bgName);
	
	/**
	 * MPC token 
	 * @param callback
	 */
	public void getMPCToken(String callback);
	
	
	public void unRegister();
	
	/**
	 * 删除文件夹
	 * @param folderPath
	 */
	public void deleteLocalFolder(String folderPath);
}
