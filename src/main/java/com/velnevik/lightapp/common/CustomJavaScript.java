/*
 * Lets script in the WebView read device and app values, keep key/value data, and ask the hosting
 * screen to navigate, show dialogs, transfer files and start calls, SMS or mail. Device values are
 * read once in the constructor and returned unchanged afterwards. Key/value calls go straight to
 * JQGlobalObjectUtil or SharePreferencesUtils. Most other calls are forwarded to the hosting
 * context, cast to CustomJavaScriptInterface, with this bridge's WebView added where that
 * interface takes one. The overloads of openPage, goBack and goBackTo fill in defaults and each
 * ends in a single forwarding call.
 */
package com.velnevik.lightapp.common;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.velnevik.baseclass.util.DataCleanManager;
import com.velnevik.baseclass.util.FileUtil;
import com.velnevik.baseclass.util.MD5Util;
import com.velnevik.common.JQDeviceInformation;
import com.velnevik.lightapp.FilePath;
import com.velnevik.lightapp.frame.LightApplication;
import com.velnevik.lightapp.util.JQGlobalObjectUtil;
import com.velnevik.lightapp.util.SharePreferencesUtils;
import com.velnevik.util.JQFileUtils;
import com.velnevik.util.JQUtils;

public class CustomJavaScript {
	private CustomJavaScriptInterface mInterface;
	private Context mcontext;
	private String parameter;
	private WebView webView;
	private String IMEI = "";
	private int screenWidth = 0;
	private int screenHeight = 0;
	private String CPath = "";
	private String OS = "android";
	
	/**
	 * The context is cast both to CustomJavaScriptInterface and to Activity, so it must be an
	 * Activity that implements the interface, or construction fails with a ClassCastException.
	 */
	public CustomJavaScript(Context context, WebView webView, String parameter) {
		this.webView = webView;
		this.mInterface = (CustomJavaScriptInterface) context;
		this.mcontext = context;
		this.parameter = parameter;
		// From Android 10 (API level Q) up, the IMEI is not read and the page gets an empty
		// string.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			IMEI = "";
		} else {
			IMEI = JQDeviceInformation.getIMEI();
		}
		Activity activity = (Activity) context;
		this.screenWidth = JQDeviceInformation.getScreenWidth(activity);
		// Height excludes the status bar: for example, a 1920-pixel screen with a 72-pixel status
		// bar reports 1848.
		this.screenHeight = JQDeviceInformation.getScreenHeight(activity)
				- JQUtils.getStatusBarHeight(activity);
		// FilePath.path is copied at construction, so a later change to it is not seen by
		// getCPath.
		this.CPath = FilePath.path;
	}

	@JavascriptInterface
	public String getParameter() {
		return parameter;
	}
	@JavascriptInterface
	public String getIMEI() {
		return IMEI;
	}

	@JavascriptInterface
	public int getScreenWidth() {
		return screenWidth;
	}

	@JavascriptInterface
	public int getScreenHeight() {
		return screenHeight;
	}

	@JavascriptInterface
	public String getCPath() {
		return CPath;
	}
	/**
	 * 获取操作系统
	 * @return
	 */
	@JavascriptInterface
	public String getOS() {
		return OS;
	}
	
	/**
	 * 获取当前设备的型号
	 * @return
	 */
	@JavascriptInterface
	public String getDeviceModel(){
		return Build.MODEL;
	}

	@JavascriptInterface
	public void setGlobal(String key, String value) {
		JQGlobalObjectUtil.getInst(mcontext).putObject(key, value);
	}

	/**
	 * The stored object is cast to String, so a non-String value put under the same key by Java
	 * code would throw a ClassCastException here.
	 */
	@JavascriptInterface
	public String getGlobal(String key) {
		return (String) JQGlobalObjectUtil.getInst(mcontext).getObject(key);
	}

	/**
	 * Stores under the fixed keys "username" and "password", so the page can read them back with
	 * getGlobal using those keys.
	 */
	@JavascriptInterface
	public void setGlobalUserInfo(String username, String password) {
		 
		JQGlobalObjectUtil.getInst(mcontext).putObject("username", username);
		JQGlobalObjectUtil.getInst(mcontext).putObject("password", password);
	}
	
	@JavascriptInterface
	public String getBgName() {

		// Reads the same SharePreferencesUtils store as getData, so saveData with the key
		// "backgroudImage" changes what this returns.
		return    SharePreferencesUtils.getStringValue(mcontext, "backgroudImage");
	} 
	
	/**
	 * 打开页面，从屏幕最右侧打开
	 * @param layoutType 必填。布局来源类型
	 * @param layoutText 必填。布局
	 * @param parameters 必填。传给新页面的参数
	 * @param pageName   非必填。页面名
	 */
	@JavascriptInterface
	public void openPage(String layoutType, String layoutText, String parameters,
			String pageName, boolean isFinish) {
		// Defaults the animation direction to "right".
		openPage(layoutType, layoutText, parameters, pageName, isFinish, "right");

	}

	/**
	 * 打开页面，可以选择动画方向
	 * @param layoutType 必填。布局来源类型
	 * @param layoutText 必填。布局
	 * @param parameters 必填。传给新页面的参数
	 * @param pageName   非必填。页面名
	 * @param direction 必填。 动画的方向，目前有：top  bottom  left  right
	 */
	@JavascriptInterface
	public void openPage(String layoutType, String layoutText, String parameters,
			String pageName, boolean isFinish, String direction) {
		// Defaults dialogTheme to false.
		openPage(layoutType, layoutText, parameters, pageName, isFinish, direction,
				false);
	}

	/**
	 * @param direction 动画方向
	 * @param dialogTheme 新打开的页面使用对话框主题
	 */
	@JavascriptInterface
	public void openPage(String layoutType, String layoutText, String parameters,String pageName,
			boolean isFinish, String direction,boolean dialogTheme) {
		// All three openPage overloads end here, and this bridge's own WebView is passed so the
		// host knows which page made the call.
		mInterface.openPage(webView, layoutType, layoutText, parameters, pageName, isFinish, direction,
				dialogTheme);
	}

	/**
	 * 若是一级页面点击销毁则会退出到手机桌面
	 */
	@JavascriptInterface
	public void exit() {
		mInterface.exit();

	}

	/**
	 * @param filePath 文件路径
	 */
	@JavascriptInterface
	public void openFile(String filePath) {
		mInterface.openFile(filePath);
	}

	/**
	 * 
	 * @param items 选项列表
	 * @param multiChose 多选 还是 单选
	 * @param callback  回调
	 */
	@JavascriptInterface
	public void openSelectDialog(String[] items, boolean multiChose,
			String callback) {
		mInterface.openSelectDialog(webView, items, multiChose, callback);
	}

	@JavascriptInterface
	public void download(String url, String sessionId, String savePath,
			boolean openAfterDownload) {
		mInterface.download(url, sessionId, savePath, openAfterDownload);
	}

	@JavascriptInterface
	public void downloadEx(String url, String postData, String isEncrypt,
			String headers, String saveFolder, String autoOpen) {
		mInterface.downloadEx(url, postData, isEncrypt, headers,
				saveFolder, autoOpen);
	}

	@JavascriptInterface
	public void openDateDialog(String currentDate, String format,
			String callback) {
		mInterface.openDateDialog(webView, currentDate, format, callback);
	}

	@JavascriptInterface
	public void openTimeDialog(String currentTime, String format,
			String callback) {
		mInterface.openTimeDialog(webView, currentTime, format, callback);
	}

	@JavascriptInterface
	public void openCamera(String photoFolder, String photoName,
			String callback) {
		// 相机拍照
		mInterface.openCamera(webView, photoFolder, photoName, callback);
	}

	@JavascriptInterface
	public void uploadPhotos(String url,
			String sessionId, String params, String[] filePathList,
			String callback) {
		mInterface.uploadPhotos(webView, url, sessionId, params,
				filePathList, callback);
	}

	@JavascriptInterface
	public void doCall(String telephone) {
		mInterface.doCall(telephone);
	}

	@JavascriptInterface
	public void openSMS(String[] phones, String content) {
		mInterface.openSMS(phones, content);
	}

	@JavascriptInterface
	public void openMail(String[] to, String[] cc, String[] bcc, String subject,
			String message) {
		mInterface.openMail(to, cc, bcc, subject, message);
	}

	@JavascriptInterface
	public void goBack() {
		// goBack() becomes goBack(1, "right") through the next overload.
		goBack(1);
	}

	@JavascriptInterface
	public void goBack(int step) {
		goBack(step, "right");
	}

	@JavascriptInterface
	public void goBack(int step, String direction) {
		mInterface.goBack(step, direction);
	}

	/**
	 * 
	 * @param url ajax的url地址
	 * @param params ajax参数
	 * @param sessionId 会话ID
	 * @param isEncrypt 标记此ajax是否加密
	 * @param callback ajax回调
	 */
	@JavascriptInterface
	public void ajax(String url, String params, String sessionId,
			boolean isEncrypt, String callback) {
		mInterface.ajax(webView, url, params, sessionId, isEncrypt, callback);
	}

	@JavascriptInterface
	public void goBackTo(String pageName) {
		// Defaults the direction to "right", as goBack does.
		goBackTo(pageName, "right");
	}

	@JavascriptInterface
	public void goBackTo(String pageName, String direction) {
		mInterface.goBackTo(pageName, direction);
	}

	@JavascriptInterface
	public boolean removePageBetween(String firstPage, String lastPage) {
		return mInterface.removePageBetween(firstPage, lastPage);
	}

	@JavascriptInterface
	public void restart() {
		mInterface.restart();
	}
	public void removeAllPage() {
		mInterface.removeAllPage();
	}
	
	public void removePageByName(String pageName){
		mInterface.removePageByName(pageName);
	}

	public void cancelNotification(Integer id) {

		// A null id is ignored; otherwise it is unboxed and cancelled on the application context's
		// NotificationManager.
		if (id != null) {
			NotificationManager m = (NotificationManager) mcontext
					.getApplicationContext().getSystemService(
							Context.NOTIFICATION_SERVICE);
			m.cancel(id);
		}
	}

	/**
	 * 动态设置主界面背景
	 * @param bgName
	 */
	@JavascriptInterface
	public void setBackGround(String bgName){
		mInterface.setBackGround(bgName);
	}
	
	@JavascriptInterface
	public void saveData(String key,String value){
 		SharePreferencesUtils.save(mcontext, key, value);
	}
	
	@JavascriptInterface
	public String getData(String key){
		return  SharePreferencesUtils.getStringValue(mcontext, key); 
	}
	
	/**
	 * 一键清除
	 * @return
	 */
	@JavascriptInterface
	public boolean erasureData(){
		// Clears the application data together with the attachment save folder, then stops the
		// weather service. It returns true once both calls return and gives no separate failure
		// result.
		DataCleanManager.cleanApplicationData(mcontext,
				FileUtil.getSaveFilePath(mcontext));
		LightApplication.stopWeatherService(mcontext);
		return true;
	}
	
	/**
	 * 设备清除确认
	 */
	@JavascriptInterface
	public void deviceErasureConfirm(){
		Intent intent = new Intent();
		// Sends an implicit broadcast with a fixed action and no extras; whatever receiver handles
		// it does the actual work.
		intent.setAction("com.pactera.zh.erasure.allData");
		mcontext.sendBroadcast(intent);
	}
	
	@JavascriptInterface
	public String getAttachmentPath() {
		return FileUtil.getSaveFilePath(mcontext).toString();
	}
	
	@JavascriptInterface
	public void setPinCode(String pinCode){
		// Only the MD5 hash of the PIN is saved, under "pinPassword", so anything checking a PIN
		// must hash the input the same way.
		SharePreferencesUtils.save(mcontext, "pinPassword", MD5Util.getMD5String(pinCode));
	}

	@JavascriptInterface
	public void getMPCToken(String callback) {
		mInterface.getMPCToken(callback);
	}
	
	@JavascriptInterface
	public void unRegister(){
		mInterface.unRegister();
	}
	
	/**
	 * 删除文件夹
	 * @param folderPath
	 */
	@JavascriptInterface
	public void deleteLocalFolder(String folderPath){
		// Any exception from the delete is printed and swallowed, so the page gets no signal that
		// deletion failed.
		try {
			JQFileUtils.delete(folderPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
