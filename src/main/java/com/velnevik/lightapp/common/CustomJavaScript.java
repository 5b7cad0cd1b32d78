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
	
	public CustomJavaScript(Context context, WebView webView, String parameter) {
		this.webView = webView;
		this.mInterface = (CustomJavaScriptInterface) context;
		this.mcontext = context;
		this.parameter = parameter;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			IMEI = "";
		} else {
			IMEI = JQDeviceInformation.getIMEI();
		}
		Activity activity = (Activity) context;
		this.screenWidth = JQDeviceInformation.getScreenWidth(activity);
		this.screenHeight = JQDeviceInformation.getScreenHeight(activity)
				- JQUtils.getStatusBarHeight(activity);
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

	@JavascriptInterface
	public String getGlobal(String key) {
		return (String) JQGlobalObjectUtil.getInst(mcontext).getObject(key);
	}

	@JavascriptInterface
	public void setGlobalUserInfo(String username, String password) {
		 
		JQGlobalObjectUtil.getInst(mcontext).putObject("username", username);
		JQGlobalObjectUtil.getInst(mcontext).putObject("password", password);
	}
	
	@JavascriptInterface
	public String getBgName() {

		return    SharePreferencesUtils.getStringValue(mcontext, "backgroudImage");
	} 
	
	/**
	 * 打开页面，从屏幕最右侧打开
	 * @param $appId    必填。应用ID 若没有，请输入任意字符串。
	 * @param $menuName 必填。标题
	 * @param $url      必填。页面URL
	 * @param $tag      非必填。标志
	 */
	@JavascriptInterface
	public void openPage(String $appId, String $menuName, String $url,
			String $tag, boolean $animated) {
		openPage($appId, $menuName, $url, $tag, $animated, "right");

	}

	/**
	 * 打开页面，可以选择动画方向
	 * @param $appId    必填。 应用ID 若没有，请输入任意字符串。
	 * @param $menuName 必填。应用名称
	 * @param $url      必填。应用路径
	 * @param $tag      非必填。特殊标志
	 * @param $direction 必填。 动画的方向，目前有：top  bottom  left  right
	 */
	@JavascriptInterface
	public void openPage(String $appId, String $menuName, String $url,
			String $tag, boolean $animated, String $direction) {
		openPage($appId, $menuName, $url, $tag, $animated, $direction,
				false);
	}

	/**
	 * @param $direction 动画方向
	 * @param finishCurrent 新打开的页面生命周期跟当前生命周期绑定
	 */
	@JavascriptInterface
	public void openPage(String $appId, String $menuName, String $url,String $tag,
			boolean $animated, String $direction,boolean finishCurrent) {
		mInterface.openPage(webView, $appId, $menuName, $url, $tag, $animated, $direction,
				finishCurrent);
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
	public void download(String url, String savePath, String dialogTitle,
			boolean openAfterDownload) {
		mInterface.download(url, savePath, dialogTitle, openAfterDownload);
	}

	@JavascriptInterface
	public void downloadEx(String url, String savePath, String dialogTitle,
			String dialogMessage, String callback, String extra) {
		mInterface.downloadEx(url, savePath, dialogTitle, dialogMessage,
				callback, extra);
	}

	@JavascriptInterface
	public void openDateDialog(String callback, String dialog_title,
			String initdate) {
		mInterface.openDateDialog(webView, callback, dialog_title, initdate);
	}

	@JavascriptInterface
	public void openTimeDialog(String callback, String dialog_title,
			String inittime) {
		mInterface.openTimeDialog(webView, callback, dialog_title, inittime);
	}

	@JavascriptInterface
	public void openCamera(String savePath, String callback,
			String dialogMessage) {
		// 相机拍照
		mInterface.openCamera(webView, savePath, callback, dialogMessage);
	}

	@JavascriptInterface
	public void uploadPhotos(String dir_upload,
			String ip_upload, String port_upload, String[] files,
			String callback) {
		mInterface.uploadPhotos(webView, dir_upload, ip_upload, port_upload,
				files, callback);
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
	 * @param fileUrl ajax的url地址
	 * @param nameStr ajax类型
	 * @param data ajax参数
	 * @param sync 标记此ajax是否是同步
	 * @param callbackFunction ajax回调
	 */
	@JavascriptInterface
	public void ajax(String fileUrl, String nameStr, String data,
			boolean sync, String callbackFunction) {
		mInterface.ajax(webView, fileUrl, nameStr, data, sync, callbackFunction);
	}

	@JavascriptInterface
	public void goBackTo(String pageName) {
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
		intent.setAction("com.pactera.zh.erasure.allData");
		mcontext.sendBroadcast(intent);
	}
	
	@JavascriptInterface
	public String getAttachmentPath() {
		return FileUtil.getSaveFilePath(mcontext).toString();
	}
	
	@JavascriptInterface
	public void setPinCode(String pinCode){
		SharePreferencesUtils.save(mcontext, "pinPassword", MD5Util.getMD5String(pinCode));
	}

	@JavascriptInterface
	public void getMPCToken(String appCode) {
		mInterface.getMPCToken(appCode);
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
		try {
			JQFileUtils.delete(folderPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
