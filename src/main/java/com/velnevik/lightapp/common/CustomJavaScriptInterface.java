package com.velnevik.lightapp.common;

import android.webkit.WebView;

public interface CustomJavaScriptInterface {
	 public void openPage(WebView webview,String $appId, String $menuName,
			String $url, String $tag, boolean $animated, String $direction, boolean finishCurrent);

	public void exit();
	
	public void openFile(String filePath);
	
	public void openSelectDialog(WebView webView, String[] items,
			boolean multiChose, String callback);

	/**
	 * 文件下载
	 * 
	 * @param url 文件的下载url
	 * @param savePath 文件保存名称
	 * @param dialogTitle 下载对话框的标题名称
	 * @param board 是否下载完成后，自动打开文件
	 */
	public void download(String url, String savePath, String dialogTitle, boolean board);
	
	public void downloadEx(String url,String savePath,String dialogTitle,String dialogMessage,String callback,String extra);
	
	public void openDateDialog(WebView webview,String callback,String dialogTitle,String defaultDate);

	public void openTimeDialog(WebView webview,String callback,String dialogTitle,String defaultTime);
	
	public void openCamera(WebView webview,String savePath,String callback,String dialogMessage);
	
	public void uploadPhotos(WebView webview,String appId,String userCode,String operatorCode,String[] imgUrls ,String dialogMessage);
	
	public void doCall(String telephone);
	
	public void openSMS(String[] phones, String content);
	
	public void openMail(String[] to, String[] cc, String[] bcc,String subject,String message);
	
	public void goBack(int step,String direction);
	
	public void ajax(WebView webview,String fileURL, String dir_file, String name_file, boolean is_text, String callbackFunction);
	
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
	 * @param appCode
	 */
	public void getMPCToken(String appCode);
	
	
	public void unRegister();
	
	/**
	 * 删除文件夹
	 * @param folderPath
	 */
	public void deleteLocalFolder(String folderPath);
}
