/*
 * Hosts one page of a web-driven app: each instance builds its content from a parsed layout,
 * creates one or more WebViews inside an absolute layout, and serves the JavaScript bridge those
 * pages call for native features. The launcher instance reads the init configuration, may start an
 * update check and picks the login or index page. Pages opened later arrive as new instances whose
 * layout and parameters travel in Intent extras. Page names are registered with the application
 * object so later calls can close pages by name or by count. Results flow back to the pages by
 * loading "javascript:" URLs on the WebView that asked.
 */
package com.velnevik.lightapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.velnevik.baseclass.net.ext.JQNetworkHelperExt;
import com.velnevik.baseclass.net.ext.download.JQXMasDownloaderExt;
import com.velnevik.baseclass.net.ext.download.JQXmasDownloadHelper;
import com.velnevik.baseclass.net.ext.upload.JQXMasUploaderExt;
import com.velnevik.baseclass.util.ZipRarUtilsExt;
import com.velnevik.common.JQObjectStores;
import com.velnevik.common.ResultData;
import com.velnevik.helper.JQOpenFileHelper;
import com.velnevik.helper.JQUpdateHelper;
import com.velnevik.lightapp.common.CameraHelper;
import com.velnevik.lightapp.common.Constants;
import com.velnevik.lightapp.common.CustomJavaScript;
import com.velnevik.lightapp.common.CustomJavaScriptInterface;
import com.velnevik.lightapp.common.SharePreferencesUtil;
import com.velnevik.lightapp.creator.WebViewCreator;
import com.velnevik.lightapp.dialog.listener.OpenSelectDialogMultiChoiceClickListener;
import com.velnevik.lightapp.dialog.listener.OpenSelectDialogSingleChoiceClickListener;
import com.velnevik.lightapp.dialog.listener.OpenTimeDialogTimeChangedListener;
import com.velnevik.lightapp.fragment.HomeFragment2;
import com.velnevik.lightapp.fragment.LoginFragment;
import com.velnevik.lightapp.frame.LightAppActivity;
import com.velnevik.lightapp.frame.LightApplication;
import com.velnevik.lightapp.model.InitClass;
import com.velnevik.lightapp.model.LayoutClass;
import com.velnevik.lightapp.model.LayoutSourceClass;
import com.velnevik.lightapp.model.UpdateClass;
import com.velnevik.lightapp.model.WebClass;
import com.velnevik.lightapp.parsers.InitParser;
import com.velnevik.lightapp.parsers.LayoutParser;
import com.velnevik.lightapp.parsers.LayoutParser4CREW;
import com.velnevik.lightapp.parsers.LayoutParser4FLY;
import com.velnevik.lightapp.parsers.LayoutParser4GS;
import com.velnevik.lightapp.parsers.LayoutParser4LOC;
import com.velnevik.lightapp.parsers.LayoutParser4SEC;
import com.velnevik.lightapp.parsers.UpdateParser;
import com.velnevik.lightapp.parsers.WebSourceParser;
import com.velnevik.lightapp.parsers.callback.LayoutParseCallback;
import com.velnevik.lightapp.parsers.callback.UpdateParseCallback;
import com.velnevik.lightapp.parsers.callback.WebSourceParseCallback;
import com.velnevik.lightapp.ui.wheelview.DateDialog_Ext;
import com.velnevik.lightapp.update.JQHttpDownloader;
import com.velnevik.lightapp.util.SharePreferencesUtils;
import com.velnevik.mpc2.client.MessagePushManager;
import com.velnevik.ui.JQUICallBack;
import com.velnevik.util.JQEncrypt;
import com.velnevik.util.JQFileUtils;
import com.velnevik.util.JQUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the bridge target for the "jq" JavaScript object and as the callback for layout, web
 * source and update parsing, so the parsers drive the build-up of the screen by calling back into
 * this activity.
 */
public class MainActivity extends LightAppActivity implements CustomJavaScriptInterface, LayoutParseCallback, WebSourceParseCallback, UpdateParseCallback {

	/**
	 * Registry name used only for the launcher page; other pages use the name passed in, or a
	 * generated one.
	 */
	private static final String FIRST_PAGE_NAME = "root";
	private static final String PARAM_LAUNCHER_PAGE = "launcher_page";
	private static final String PARAM_LAYOUT_TYPE = "layout_type";
	private static final String PARAM_LAYOUT_TEXT = "layout_text";
	private static final String PARAM_PAGE_PARAMS = "page_parameters";
	private static final String PARAM_PAGE_NAME = "page_name";
	private static final String PARAM_LAYOUT_THEME = "layout_dialogTheme";
	private static final String PARAM_LAYOUT_ANIM = "layout_anim";

	/**
	 * True unless the starting Intent says otherwise; it decides whether onCreate loads the init
	 * configuration or reads the layout from extras.
	 */
	private boolean launcherPage = true;

	public AbsoluteLayout contentPage;
	private WebView firstWebView;
	/**
	 * Parameters handed over by the page that opened this one; each web view's bridge object
	 * receives them.
	 */
	private String previousParam = "";

	/**
	 * Remembered so that finish plays the exit animation that mirrors how this page was entered.
	 */
	private String animFlag = "right";
	/**
	 * Both flags are set by layoutParseCallback before any web view is drawn and are read when the
	 * first web page's source arrives, in onResume and in initBackGround.
	 */
	private boolean isShowLogin = false;
	private boolean isShowHome = false;
	HomeFragment2 homeFragment2 = null;
	LoginFragment loginFragment = null;
	int i = 0;

	private JQXmasDownloadHelper jqxMasDownloader;
	/**
	 * Set only when downloadEx gets non-empty, valid header JSON; otherwise the array from an
	 * earlier call stays in use.
	 */
	private JSONArray headArr;
	/**
	 * Like headArr, these keep the value from an earlier downloadEx call when a later call passes
	 * an empty string.
	 */
	private boolean mEncrypt;
	private boolean mAutoOpen;

	private final int GOT_DEVICE_TOKEN = 1;
	private final int GOT_DEVICE_TOKEN_ERROR = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The animation flag defaults to "right", so finish uses the left-to-right exit unless the
		// opener chose another direction.
		this.launcherPage = getIntent().getBooleanExtra(PARAM_LAUNCHER_PAGE, true);
		this.animFlag = getIntent().hasExtra(PARAM_LAYOUT_ANIM) ? getIntent().getStringExtra(PARAM_LAYOUT_ANIM) : "right";

		String pageName = null;
		LayoutSourceClass layoutSourceClass = null;
		if (this.launcherPage) {
			pageName = FIRST_PAGE_NAME;
			Log.d("isFirst", "" + SharePreferencesUtil.checkFirstUse(this));
			// The init configuration supplies the update URL, resource version and both start
			// pages; the update check runs only when an update URL is configured.
			InitClass initClass = InitParser.parseInitXml(this);
			this.setRequestedOrientation(Constants.ORIENTATION);
			if (!TextUtils.isEmpty(initClass.getUpdateUrl())) {
				// The resource version is stored before the update parse starts, because
				// updateParseCallback compares the server's resource version against it.
				Constants.RESOURCE_VERSION = initClass.getResVersion();
				UpdateParser.parseUpdateXml(this, initClass.getUpdateUrl());
			}
			String userName = getIntent().getStringExtra("userName");
			String passWord = getIntent().getStringExtra("passWord");
			// Credentials passed in the Intent select the login page layout; without both values
			// the index page is loaded.
			if (userName != null && passWord != null) {
				layoutSourceClass = initClass.getLoginPage();
			} else {
				layoutSourceClass = initClass.getIndexPage();
			}
		} else {
			this.setRequestedOrientation(Constants.ORIENTATION);
			pageName = getIntent().getStringExtra(PARAM_PAGE_NAME);
			if (TextUtils.isEmpty(pageName)) {
				// A page opened without a name gets "jq" plus the current time in milliseconds,
				// for example "jq1700000000000", so it can still be registered.
				pageName = "jq" + String.valueOf(System.currentTimeMillis());
			}
			layoutSourceClass = new LayoutSourceClass();
			layoutSourceClass.setType(getIntent().getStringExtra(PARAM_LAYOUT_TYPE));
			layoutSourceClass.setText(getIntent().getStringExtra(PARAM_LAYOUT_TEXT));
			String para = getIntent().getStringExtra(PARAM_PAGE_PARAMS);
			Log.d("OpenPage.parameter", para);
			// An empty or missing parameter string is stored as "" so the bridge object never
			// receives null.
			this.previousParam = TextUtils.isEmpty(para) ? "" : para;
		}
		// The activity is removed and added again under its page name, so lookups by page name
		// find it.
		LightApplication.getInst().remove(this);// LightAppActivity.onCreate put it on the lists under its class name
		LightApplication.getInst().addActivity(pageName, this);
		// The content view must be set before contentPage is looked up and before the parser
		// starts calling back with layouts and web views.
		this.setContentView(R.layout.activity_main);

		contentPage = (AbsoluteLayout) findViewById(R.id.contentPage);
		loadWebView(layoutSourceClass);
		// The first-use flag is cleared only after the launcher has logged it and the page load
		// has started.
		SharePreferencesUtil.saveNotFirstUseFlag(this);
	}

	@Override
	public void unRegister() {
		// Unregistering from push runs off the UI thread; the result flag is computed but nothing
		// is done with it afterwards.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean flag = true;
				try {
					MessagePushManager.unregister(MainActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
					flag = false;
				}
				return flag;
			}

			@Override
			protected void onPostExecute(Boolean result) {

			}

		}.execute();
	}

	/**
	 * 接收推送消息回调，并通知至页面
	 * 
	 * @param appCode
	 * @param userCode
	 * @param content
	 * @param sendTime
	 */

	public void onGetMessage(String appCode, String userCode, String content, Long sendTime) {
		// Each argument goes through toJsString, so message text reaches the page's onJQMessage
		// function as a quoted JavaScript string literal.
		if (null != firstWebView) {
			firstWebView.loadUrl("javascript:onJQMessage(" + toJsString(appCode) + "," + toJsString(userCode) + "," + toJsString(content) + ","
					+ toJsString(sendTime) + ")");
		}
	}

	private static String toJsString(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length() + 2);
		sb.append('\'');
		for (int k = 0; k < text.length(); k++) {
			char c = text.charAt(k);
			// Line and paragraph separators are tested explicitly so they always take the escaped
			// form.
			if (Character.isLetterOrDigit(c) && c != '\u2028' && c != '\u2029') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		sb.append('\'');
		return sb.toString();
	}

	/**
	 * 获取推送回调
	 * 
	 * @param callBack
	 */
	private void onGetMPCToken(boolean success, String callBack, String appToken, String deviceToken) {
		if (null != firstWebView) {
			// The three values are placed between single quotes as they are, without going through
			// toJsString.
			firstWebView.loadUrl("javascript:" + callBack + "('" + success + "','" + appToken + "','" + deviceToken + "')");
		}
	}

	/**
	 * 向服务器申请Token
	 */
	@Override
	public void getMPCToken(final String callBack) {
		new AsyncTask<Void, Void, Boolean>() {

			// Both tokens start empty, so the page receives empty strings for any token that was
			// not obtained before an exception.
			private String appToken = "";
			private String deviceToken = "";

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean flag = true;
				try {
					// Registration and the device token lookup run in the background; any
					// exception turns the reported success into false, and onPostExecute hands the
					// result to the page on the UI thread.
					appToken = MessagePushManager.register(MainActivity.this);
					deviceToken = MessagePushManager.getDeviceToken(MainActivity.this);
				} catch (Exception e) {
					flag = false;
				}
				return flag;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				onGetMPCToken(success, callBack, appToken, deviceToken);
			}

		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful camera result is handled; a cancelled capture leaves the page without
		// a callback.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case CameraHelper.CAMERA_REQUEST_CODE:
					Log.d("Camera.Result", "OK");
					Log.d("Camera.callback", CameraHelper.getWebCallback());
					Log.d("Camera.photoPath", CameraHelper.getPhotoPath());
					// The web view, callback name and photo path were stored by openCamera through
					// CameraHelper before the camera started; the page receives the photo path
					// inside double quotes.
					WebView webView =  CameraHelper.getWebView();
					String webCallback = CameraHelper.getWebCallback();
					String photoPath = CameraHelper.getPhotoPath();
					Log.d("WebNotNull", webView != null?"true":"false");
					webView.loadUrl("javascript:" + webCallback + "(\"" + photoPath + "\")");
					break;
			}
		}
	}

	@Override
	public void finish() {

		// Each exit animation is the reverse of the one openPage used for the same flag: a page
		// entered with "top" slides in from the top and leaves toward the top. Any unknown flag
		// falls through to the "right" case.
		if (animFlag.equalsIgnoreCase("top")) {
			super.finish();
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
		} else if (animFlag.equalsIgnoreCase("bottom")) {
			super.finish();
			overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
		} else if (animFlag.equalsIgnoreCase("left")) {
			super.finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		} else {
			super.finish();// right
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	@Override
	public void setTheme(int resid) {

		// The requested resource is ignored: the theme is chosen only from the dialog-theme extra,
		// so a page opened with dialogTheme true looks like a dialog.
		boolean dialog = getIntent().getBooleanExtra(PARAM_LAYOUT_THEME, false);
		if (!dialog) {
			super.setTheme(R.style.AppTheme);
		} else {
			super.setTheme(R.style.AppDialogTheme);
		}
	}

	private void loadWebView(LayoutSourceClass layoutSourceClass) {
		// The layout parser is chosen by the installed package name; any other package uses the
		// general LayoutParser. Each parser reports back through layoutParseCallback.
		if (getPackageName().equals("com.pactera.zh.fly")) {		
		    LayoutParser4FLY.parserLayoutSource(this, layoutSourceClass);
		}else if (getPackageName().equals("com.pactera.zh.crew")) {		
		    LayoutParser4CREW.parserLayoutSource(this, layoutSourceClass);
		}else if (getPackageName().equals("com.pactera.zh.gs")) {		
		    LayoutParser4GS.parserLayoutSource(this, layoutSourceClass);
		}else if (getPackageName().equals("com.pactera.zh.loc")) {		
		    LayoutParser4LOC.parserLayoutSource(this, layoutSourceClass);
		}else if (getPackageName().equals("com.pactera.zh.sec")) {		
		    LayoutParser4SEC.parserLayoutSource(this, layoutSourceClass);
		}
		else {
			LayoutParser.parserLayoutSource(this, layoutSourceClass);
		}
	}

	/**
	 * Creates a web view from its layout description, attaches a bridge object under the name
	 * "jq", then asks WebSourceParser to fetch the page source, which comes back through
	 * webSourceParseCallback.
	 */
	private void drawWebView(WebClass webClass, int webViewId, boolean firstWeb) {
		WebView webView = WebViewCreator.createNewWebView(this, webClass);
		if (firstWeb) {
			// Only the first web view is remembered; push messages, token callbacks and the back
			// key are all sent to it.
			firstWebView = webView;
		}

		webView.setId(webViewId);
		CustomJavaScript customJavaScript = new CustomJavaScript(this, webView, previousParam);
		webView.addJavascriptInterface(customJavaScript, "jq");
		WebSourceParser.parseWebSource(MainActivity.this, webView, webClass.getWebSourceClassList());
	}

	/**
	 * Returns true only when extraction finished without an exception; any failure is logged and
	 * reported as false.
	 */
	public boolean unzipFile(String zipInUrl, String zipOutUrl) {
		boolean isDownload = false;
		try {
			ZipRarUtilsExt.unzip(zipInUrl, zipOutUrl, "UTF-8");
			isDownload = true;
		} catch (Exception e) {
			isDownload = false;
			e.printStackTrace();
		}
		return isDownload;
	}

	@SuppressLint("NewApi")
	@Override
	public void webSourceParseCallback(WebView webView, String data) {
		// The source is loaded as HTML text with no base URL, and the view is added to contentPage
		// only once its content has been handed over.
		webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
		this.contentPage.addView(webView);
		webView.setWebViewClient(new MyViewerWebViewClient());
		// The login and home fragments and a waiting push message go with the first web page only.
		if (webView != firstWebView) {
			return;
		}
		// The login fragment is given the first web view so it can work with that page; its
		// arguments bundle is empty.
		if (isShowLogin) {
			Bundle bundle = new Bundle();
			loginFragment.setArguments(bundle);
			loginFragment.webView = webView;
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.contentPage, loginFragment);// 将首页显示在窗体上
			transaction.commit();
		}
		if (isShowHome) {
			// These values are read but not passed on; the home fragment is added with an empty
			// bundle and the first web view.
			String passWord = SharePreferencesUtils.getStringValue(this, "pinPassword");
			String userName = getIntent().getStringExtra("userName");
			String passWordDirectGo = getIntent().getStringExtra("passWord");
			Bundle bundle = new Bundle();
			homeFragment2.setArguments(bundle);
			homeFragment2.webView = webView;
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.contentPage, homeFragment2);// 将首页显示在窗体上
			transaction.commit();
		}
		// 有推送消息时，延迟一秒后通知页面
		if (!TextUtils.isEmpty(getIntent().getStringExtra("content"))) {
			// The one-second wait happens on a separate thread so the UI thread is not blocked,
			// and the page is called back on the UI thread because WebView calls must run there.
			new Thread() {
				@Override
				public void run() {
					try {
						sleep(1000);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The send time defaults to 0 when the Intent has no such extra.
								onGetMessage(getIntent().getStringExtra("appCode"), getIntent().getStringExtra("userCode"),
										getIntent().getStringExtra("content"), getIntent().getLongExtra("sendTime", 0));
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	class MyViewerWebViewClient extends WebViewClient {

		@Override
		public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
			// Cancelling the handler stops loading any resource whose certificate check failed, so
			// such pages never show.
			handler.cancel();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Runs on every finished page load, so a page reached with credentials in the Intent
			// calls jqDiretLogin each time it finishes loading.
			directLogin(view);
			final String titSys = getIntent().getStringExtra("titSys");
			if (!TextUtils.isEmpty(titSys)) {
				final String data = getIntent().getStringExtra("data");
				// The notification id is read from the extras as an Integer; with the title and
				// data it is passed to onJQMessage as three escaped string literals.
				view.loadUrl("javascript:onJQMessage(" + toJsString((Integer)getIntent().getExtras().get("notificationId")) + "," +
				                                              toJsString(titSys) + "," + toJsString(data) + ")");
			}
		}
	}

	@Override
	public void layoutParseCallback(LayoutClass layoutClass) {
		// A null layout means parsing failed; the user sees a toast and no web view is created.
		if (layoutClass == null) {
			// layout 解析失败
			Toast.makeText(this, "解析布局文件失败!!!", Toast.LENGTH_SHORT).show();
			return;
		}
		if (layoutClass.getPageBackground() != null) {
			// pageBackground 不为 null 时，来设置当前Activity的背景图
			setBackGround(layoutClass.getPageBackground().getText());
		}
		// Login and home fragments are only prepared here; they are attached once the first web
		// view's source arrives, which is why the flags must be set before drawWebView runs.
		if (layoutClass.getLoginClass() != null) {
			isShowLogin = true;
			loginFragment = new LoginFragment();
			loginFragment.loginClass = layoutClass.getLoginClass();
		}
		if (layoutClass.getHomeClass() != null) {
			isShowHome = true;
			homeFragment2 = new HomeFragment2();
			homeFragment2.homeData = layoutClass.getHomeClass();
		}
		// A missing or empty web list ends the build after the background and fragments are
		// prepared, so no web view appears.
		if (layoutClass.getWebList() == null || (layoutClass.getWebList() != null && layoutClass.getWebList().size() == 0)) {
			Toast.makeText(this, "解析布局文件   jqWebPage模块  失败!!!", Toast.LENGTH_SHORT).show();
			return;
		}

		// The loop index doubles as the view id, so the first web view gets id 0 and becomes
		// firstWebView.
		for (int i = 0; i < layoutClass.getWebList().size(); i++) {
			// 第一个WebClass作为主WebView，id为 0
			if (i == 0) {
				drawWebView(layoutClass.getWebList().get(i), i, true);
			} else {
				drawWebView(layoutClass.getWebList().get(i), i, false);
			}
		}
	}

	@Override
	public void updateParseCallback(final UpdateClass updateClass) {
		// Dialogs and toasts must be shown on the UI thread, so the whole update decision is
		// posted there.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (updateClass != null) {
					// If the installed version name cannot be read, "1.0.0" is compared against
					// the client version instead.
					String apkVersionCode = "1.0.0";
					try {
						apkVersionCode = JQUtils.getVersionName(MainActivity.this);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					try {
						/* 取得SD卡路径 */
						String mPath = "/"
								+ MainActivity.this.getApplicationContext()
										.getPackageName();
						// The APK is saved as lightapp.apk in a folder named after the package on
						// external storage.
						final String path = Environment
								.getExternalStorageDirectory().getPath()
								+ mPath
								+ File.separator
								+ "lightapp.apk";
						final JQUpdateHelper jQUpdateHelper = new JQUpdateHelper(MainActivity.this);
						// Both versions are compared and stored in the shared constants; an APK
						// update takes priority, and the resource update is tried only when no APK
						// update with a download URL applies.
						Constants.RESOURCE_NEED_UPDATE = jQUpdateHelper.checkUpdate(updateClass.getResourceVersion(), Constants.RESOURCE_VERSION); 
						Constants.APK_NEED_UPDATE = jQUpdateHelper.checkUpdate(updateClass.getClientVersion(), apkVersionCode);
						
						if (Constants.APK_NEED_UPDATE && !TextUtils.isEmpty(updateClass.getClientUpdateUrl())) {
							Toast.makeText(MainActivity.this, "准备下载新版本应用", Toast.LENGTH_SHORT).show();
							// A forced update makes the dialog not cancelable and turns the
							// negative button into exiting the app; otherwise the negative button
							// just closes the dialog.
							final boolean forceUpdate = updateClass.getForceUpdate().equalsIgnoreCase("true");
							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							builder.setTitle("温馨提示：");
							builder.setMessage("有新的安装包，是否要更新？");
							builder.setCancelable(!forceUpdate);
							builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Any earlier APK file is deleted before downloading, so a
									// half-written file from an earlier attempt is not reused.
									JQFileUtils.delete(path);
									JQHttpDownloader jQHttpDownloader = new JQHttpDownloader(MainActivity.this);
									jQHttpDownloader.setDownloaderListener(new JQHttpDownloader.JQDownloaderListener() {
										@Override
										public void onError() {
											Toast.makeText(MainActivity.this, "下载出错，请重试！",
													Toast.LENGTH_SHORT)
													.show();
											// After a failed forced download the app restarts,
											// which leads back through the launcher and a new
											// update check.
											if (forceUpdate) {
												LightApplication.getInst().restart();
											}
										}

										@Override
										public void cancelDownload() {

										}

										@Override
										public void completeDownload(String savePath) {

										}
									});
									jQHttpDownloader.downloadFile(updateClass.getClientUpdateUrl(), path, true);
								}
							});
							if (forceUpdate) {
								builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										LightApplication.getInst().exit();
									}
								});
							} else {
								builder.setNegativeButton("取消", null);
							}
							
							builder.create().show();
						} else if (Constants.RESOURCE_NEED_UPDATE && !TextUtils.isEmpty(updateClass.getResourceUpdateUrl())) {
							Toast.makeText(MainActivity.this, "正在下载资源文件", Toast.LENGTH_SHORT).show();
							JQFileUtils.delete(FilePath.cachePath
									+ File.separator + "source.zip");
							JQHttpDownloader jQHttpDownloader = new JQHttpDownloader(MainActivity.this);
							jQHttpDownloader.setDownloaderListener(new JQHttpDownloader.JQDownloaderListener() {
								@Override
								public void onError() {
									Toast.makeText(MainActivity.this, "下载出错，请重试！",
											Toast.LENGTH_SHORT)
											.show();
									LightApplication.getInst().restart();
								}

								@Override
								public void completeDownload(String savePath) {
									LightApplication.getInst().restart(true);
								}

								@Override
								public void cancelDownload() {

								}
							});
							jQHttpDownloader.downloadFile(updateClass.getResourceUpdateUrl(),
									FilePath.cachePath + File.separator
											+ "source.zip", false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	@Override
	public void openPage(WebView webView, String layoutType, String layoutText, String parameters, String pageName, boolean isFinish, String animFlag,
			boolean dialogTheme) {
		Log.d("Call.parameter", parameters);
		if (TextUtils.isEmpty(animFlag)) {
			animFlag = "right";
		}
		// The chosen direction is also kept on this page, so if isFinish closes it, finish plays
		// the matching reverse animation.
		this.animFlag = animFlag;
		// Each new page is a fresh instance of this activity; launcher false tells onCreate to
		// take the layout, parameters, page name and theme from these extras.
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(PARAM_LAUNCHER_PAGE, false);
		intent.putExtra(PARAM_LAYOUT_TYPE, layoutType);
		intent.putExtra(PARAM_LAYOUT_TEXT, layoutText);
		intent.putExtra(PARAM_PAGE_PARAMS, parameters);
		intent.putExtra(PARAM_LAYOUT_ANIM, animFlag);

		intent.putExtra(PARAM_LAYOUT_THEME, dialogTheme);
		Log.d("OpenPage.param", parameters);
		intent.putExtra(PARAM_PAGE_NAME, pageName);
		
		// The override must follow startActivity to apply to that transition; "top" slides the new
		// page in from the top, and anything other than top, bottom or left uses the right-hand
		// animation.
		if (animFlag.equalsIgnoreCase("top")) {
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
		} else if (animFlag.equalsIgnoreCase("bottom")) {
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
		} else if (animFlag.equalsIgnoreCase("left")) {
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		} else {
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);// right
		}
		if (isFinish) {
			this.finish();
		}
	}

	@Override
	public void exit() {
		this.onExit();
	}

	@Override
	public void openFile(String filepath) {

		// The file is opened only if it exists; otherwise a toast reports that it is missing.
		if (JQFileUtils.isExist(filepath)) {
			new JQOpenFileHelper(this).openFile(new File(filepath));
		} else {
			Toast.makeText(this, getString(R.string.message_file_not_exists), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void openSelectDialog(final WebView webView, String[] dataList, boolean isMulti, final String callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_please_choice);
		if (isMulti) {
			final OpenSelectDialogMultiChoiceClickListener listener = new OpenSelectDialogMultiChoiceClickListener();
			// All items start unchecked; on confirm the callback gets a JavaScript array from
			// Arrays.toString of the selected indexes, for example (0, 2) becomes [0, 2].
			builder.setMultiChoiceItems(dataList, new boolean[dataList.length], listener);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					webView.loadUrl("javascript:" + callback + "(" + Arrays.toString(listener.getSelectedIndex().toArray()) + ")");
				}

			});

		} else {
			final OpenSelectDialogSingleChoiceClickListener listener = new OpenSelectDialogSingleChoiceClickListener();
			// Item 0 starts selected, and the callback receives the selected index as a bare
			// number.
			builder.setSingleChoiceItems(dataList, 0, listener);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					int data = listener.getSelectedIndex();
					webView.loadUrl("javascript:" + callback + "(" + data + ")");
				}

			});
		}
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	@Override
	public void download(String fileUrl, String sessionId, String savePath, boolean needOpen) {
		// The file name is everything after the last slash of the URL: "files/report.pdf" saved to
		// "/sd" gives "/sd/report.pdf". A URL without a slash keeps its whole text as the name.
		String realPath = savePath + "/" + fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
		JQXMasDownloaderExt downloaderExt = new JQXMasDownloaderExt(this);
		downloaderExt.setSession(sessionId);
		downloaderExt.downloadFile(fileUrl, "file", realPath, needOpen);
	}

	/**
	 * Shows the given URL in a dialog, then writes the raw and URL-encoded forms to lightapp.txt
	 * at the external storage root, replacing any earlier contents. Errors while writing are
	 * ignored.
	 */
	private void saveLogOrShowDialog(String padFileUrl) {
		try {
			String formatFileUrl = "";
			String localFileUrl = "fileUrl:" + padFileUrl + "\n";
			formatFileUrl = URLEncoder.encode(padFileUrl, "UTF-8");
			String alertStr = "";
			alertStr += localFileUrl;
			AlertDialog.Builder msgDialog = new AlertDialog.Builder(this);
			msgDialog.setMessage(alertStr);
			msgDialog.setPositiveButton("确定", null);
			msgDialog.create().show();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			File temp = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "lightapp.txt");
			temp.createNewFile();
			String old = "fileUrl:" + padFileUrl + "\n";
			old += ("转码后fileUrl:" + URLEncoder.encode(padFileUrl, "UTF-8") + "\n");
			FileOutputStream fos = new FileOutputStream(temp);
			fos.write(old.getBytes());
			fos.close();
		} catch (Exception e) {
		}
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	public void openDateDialog(final WebView webView, String currentDate, String format, final String callback) {
		Date date = new Date();
		// The default pattern is yyyy-MM-dd; a supplied format replaces it as a localized pattern.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		if (format != null) {
			simpleDateFormat.applyLocalizedPattern(format);
		}
		if (currentDate != null) {
			try {
				// If parsing fails, the current date stays as the initial value.
				date = simpleDateFormat.parse(currentDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		Log.d("initData", simpleDateFormat.format(date));
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// The dialog calls back through openDateDialogCallBack with the chosen date text.
		new DateDialog_Ext(this).showDateTimePicker(calendar, format, this, webView, callback);
	}

	public void openDateDialogCallBack(WebView webView, String callback, String data) {
		// The data is placed between double quotes as given.
		webView.loadUrl("javascript:" + callback + "(\"" + data + "\")");

	}

	@Override
	@SuppressLint("SimpleDateFormat")
	public void openTimeDialog(final WebView webView, String currentTime, String format, final String callback) {
		Date date = new Date();
		// The same formatter both parses the incoming time and formats the chosen time, so the
		// page receives a value in its own format; the default is HH:mm.
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
		if (format != null) {
			simpleDateFormat.applyLocalizedPattern(format);
		}
		if (currentTime != null) {
			try {
				date = simpleDateFormat.parse(currentTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		TimePicker timePicker = new TimePicker(this);
		// The listener starts with the initial hour and minute, so confirming without changes
		// returns the initial time.
		final OpenTimeDialogTimeChangedListener listener = new OpenTimeDialogTimeChangedListener(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(listener);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_please_choice_time);
		builder.setView(timePicker);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog d = (AlertDialog) dialog;
				View v = d.getCurrentFocus();
				// Focus is cleared before the listener's calendar is read.
				if (v != null) v.clearFocus();// nothing has focus when the user taps
				Calendar calendar = listener.getCalendar();
				String time = simpleDateFormat.format(calendar.getTime());
				dialog.dismiss();
				webView.loadUrl("javascript:" + callback + "(\"" + time + "\")");
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	@Override
	public void openCamera(WebView webView, String photoFolder, String photoName, String callback) {

		// The photo path is folder plus "/" plus name; CameraHelper keeps it with the web view and
		// callback until onActivityResult uses them.
		CameraHelper.init(webView, photoFolder + "/" + photoName, callback);
		Intent intent = CameraHelper.getOpenCameraIntent(this);
		startActivityForResult(intent, CameraHelper.CAMERA_REQUEST_CODE);

	}

	@Override
	public void uploadPhotos(final WebView webView, String url, String sessionId, String params, String[] filePathList, final String callback) {
		JQXMasUploaderExt uploaderExt = new JQXMasUploaderExt(this, sessionId);
		uploaderExt.setUploadCallbackListener(new JQXMasUploaderExt.UploadCallbackListener() {

			@Override
			public void uploadCallBack(String resultStr) {
				// Backslashes are escaped before double quotes; the other order would double the
				// backslashes added for quotes. For example a"b\c is sent as "a\"b\\c".
				webView.loadUrl("javascript:" + callback + "(\"" + resultStr.replace("\\", "\\\\").replace("\"", "\\\"") + "\")");

			}
		});
		// Every file is uploaded with the image/jpg content type.
		uploaderExt.upload(url, params, filePathList, "image/jpg", null);
	}

	@Override
	public void doCall(String phoneNum) {
		// Only a number made entirely of digits is dialled; anything else shows a toast.
		if (TextUtils.isDigitsOnly(phoneNum)) {
			JQUtils.doCall(this, phoneNum);
		} else {
			Toast.makeText(this, "电话号码有误！！！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void openSMS(String[] receiverList, String content) {
		String receiverStr = "";
		// Receivers that are not all digits are dropped, and the rest are joined with semicolons,
		// the trailing one removed: ["123","ab","456"] gives "123;456".
		for (String s : receiverList) {
			if (TextUtils.isDigitsOnly(s)) {
				receiverStr += s + ";";
			}
		}
		JQUtils.openSMS(this, TextUtils.isEmpty(receiverStr) ? "" : receiverStr.substring(0, receiverStr.lastIndexOf(";")),
				content);
	}

	@Override
	public void openMail(String[] receiverList, String[] ccList, String[] bccList, String subject, String content) {
		JQUtils.openEmail(this, receiverList, ccList, bccList, subject, content);
	}

	@Override
	public void goBack(int level, String animFlag) {
		// The direction is stored before pages are removed, so this page's finish can use it if
		// this page is among those closed.
		this.animFlag = animFlag;
		LightApplication.getInst().removeActivities(level);
	}

	@Override
	public void ajax(final WebView webView, String url, String params, String sessionId, boolean isEncrypt, final String callback) {
		String paramsDes = params;
		Log.e("info", "-->" + url + " parameter" + params);
		// The request is always a POST with UTF-8 for both body and result, and a progress message
		// is shown while it runs.
		JQNetworkHelperExt helper = new JQNetworkHelperExt(this);
		helper.open("post", url);
		helper.setPostEncoding("UTF-8");
		helper.setResultEncoding("UTF-8");
		helper.setEncryptRequired(isEncrypt);
		JQNetworkHelperExt.setXMasSessionId(sessionId);
		helper.setProgressMessage(getString(R.string.dialog_msg_send_request));
		helper.setCallBack(new JQUICallBack() {

			@Override
			public void callBack(ResultData result) {
				// A cancelled request only shows a toast, an error shows a dialog that must be
				// confirmed, and only success calls the page back.
				if (result.isCancel) {
					Toast.makeText(MainActivity.this, R.string.message_connect_cancel, Toast.LENGTH_SHORT).show();
				} else if (result.hasError()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
							.setTitle("温馨提示").setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("       " + result.getErrorMessage())
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {							
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					builder.setCancelable(false);
					builder.create();
					builder.show();
				} else {
					Log.d("Ajax.Result", result.getStringData());
					Log.d("Ajax.Callback", callback);
					// The result text is inserted without quotes, so the page receives it as a
					// JavaScript expression, such as a JSON object.
					webView.loadUrl("javascript:" + callback + "(" + result.getStringData() + ")");
				}
			}
		});
		if (isEncrypt) {
			try {
				// Every "xmas-json=" prefix is stripped, the biz value is replaced by its
				// encrypted form, and the prefix is put back; any failure sends the original
				// params.
				JSONObject jSONObject = new JSONObject(params.replaceAll("xmas-json=", ""));
				String biz = jSONObject.get("biz").toString();
				String des = JQEncrypt.encrypt(biz);
				jSONObject.put("biz", des);
				paramsDes = "xmas-json=" + jSONObject;
			} catch (Exception e) {
				e.printStackTrace();
				paramsDes = params;
			}
		}
		helper.send(paramsDes);
	}

	@Override
	public void goBackTo(String pageName, String animFlag) {
		this.animFlag = animFlag;
		LightApplication.getInst().removeToActivity(pageName);
	}

	@Override
	public void removePageByName(String pageName) {
		LightApplication.getInst().removeActivity(pageName);
	}

	@Override
	public void restart() {
		LightApplication.getInst().restart();
		this.finish();
	}

	@Override
	public void removeAllPage() {
		LightApplication.getInst().removeAllActivity();
	}

	@Override
	public boolean removePageBetween(String start, String end) {
		return LightApplication.getInst().removeBetweenActivities(start, end);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Credentials in the Intent, or a shown login page, clear the background-stage flag each
		// time the page resumes.
		String userName = getIntent().getStringExtra("userName");
		String passWord = getIntent().getStringExtra("passWord");
		if (userName != null && passWord != null) {
			LightApplication.isToBackStage = false;
		}
		// Runs on every resume, so a background chosen on another page is applied when the user
		// returns to the home page.
		initBackGround();
		if (isShowLogin) {
			LightApplication.isToBackStage = false;
		}
	}

	@Override
	public void onBackPressed() {
		// An item edit mode on the home launcher takes the back key first; otherwise the key goes
		// to the first page's jqOnBackKey, and the activity is not closed here.
		if (homeFragment2 != null && homeFragment2.mLauncherView != null && homeFragment2.mLauncherView.isItemsInEditingMode()) {
			homeFragment2.mLauncherView.onBackPressed();
			return;
		}
		if (firstWebView != null) {
			firstWebView.loadUrl("javascript:jqOnBackKey()");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (loginFragment != null) {
			LightApplication.isToBackStage = false;
		}

	}

	/**
	 * 单点直接登录至主页,
	 * 
	 * @param webView
	 */
	public void directLogin(WebView webView) {
		String userName = getIntent().getStringExtra("userName");
		String passWord = getIntent().getStringExtra("passWord");
		// Both credentials must be present; they are escaped with toJsString before being passed
		// to the page.
		if (userName != null && passWord != null) {
			webView.loadUrl("javascript:jqDiretLogin(" + toJsString(userName) + "," + toJsString(passWord) + ")");
		}
	}

	/**
	 * 设置本地背景
	 * 
	 * @param backgroundpath
	 */
	@Override
	@SuppressLint("NewApi")
	public void setBackGround(String backgroundpath) {
		// The background is an image file under FilePath.path; the name is saved and applied only
		// if the file loads as a drawable, so a bad name leaves the current background and stored
		// value unchanged.
		Drawable drawable = BitmapDrawable.createFromPath(FilePath.path + "/" + backgroundpath);
		if (drawable != null) {
			// backgroundpath返回的是背景图片的名称
			SharePreferencesUtils.save(this, "backgroudImage", backgroundpath);
			this.contentPage.setBackground(drawable);
		}
	}

	/**
	 * 初始化背景图
	 */
	@SuppressLint("NewApi")
	public void initBackGround() {
		// The stored name is also published to the shared object store, even when it is null.
		String backgroundPath = SharePreferencesUtils.getStringValue(this, "backgroudImage");
		JQObjectStores.getInst().putObject("backgroudImage", backgroundPath);
		// 进入主页的时候，判断是否获取过背景图
		if (backgroundPath != null && isShowHome) {// 主页显示是图片，则取名字，并赋值sd卡路径
			Drawable drawable = BitmapDrawable.createFromPath(FilePath.path + "/" + backgroundPath);
			if (drawable != null) {
				this.contentPage.setBackground(drawable);
			}
		} else if (isShowHome) {// 没有保存的背景图时使用默认背景
			this.contentPage.setBackgroundResource(R.drawable.home_bg);
		}
	}
	
	@Override
	public  void deleteLocalFolder(String filePath){
		try {
			JQFileUtils.delete(filePath);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void downloadEx(String url, String postData, String isEncrypt, String headers, String saveFolder,
			String autoOpen) {
		Log.e("info", "-->" + "url: " + url + " postData: " + postData + "isEncrypt:" + isEncrypt + "headers: "
				+ headers + "saveFolder :" + saveFolder + "autoOpen: " + autoOpen);
		// 处理参数获取发送
		if (!TextUtils.isEmpty(isEncrypt)) {
			// The strings are parsed with Boolean.parseBoolean, so anything other than "true" in
			// any case gives false.
			mEncrypt = Boolean.parseBoolean(isEncrypt);
		}
		if (!TextUtils.isEmpty(autoOpen)) {
			mAutoOpen = Boolean.parseBoolean(autoOpen);
		}
		jqxMasDownloader = new JQXmasDownloadHelper();
		
		if (!TextUtils.isEmpty(headers)) {
			try {
				headArr = new JSONArray(headers);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The post data is rebuilt, and encrypted if requested, only when it is not empty.
		if(!TextUtils.isEmpty(postData)){
			try {
				postData = getPostData(mEncrypt, postData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		jqxMasDownloader.download(MainActivity.this, url, postData, saveFolder, mAutoOpen, headArr);

	}

	public String getPostData(boolean encrypt, String postData) throws JSONException {

		try {
			// The split stops at the first "=", so "xmas-json={...}" keeps any later "=" inside
			// the JSON part.
			String json[] = postData.split("=", 2);
			JSONObject jSONObject = new JSONObject(json[1]);
			String biz = null;
			String sys = null;
			// biz and sys are read only when the object has more than one key.
			if (jSONObject != null && jSONObject.length() > 1) {
				biz = jSONObject.getString("biz").toString();
				sys = jSONObject.getString("sys").toString();
			}
			if (encrypt) {// 需要加密
					biz = JQEncrypt.encrypt(biz);
					// The encrypted biz is written as a quoted string while sys is inserted as raw
					// JSON text; without encryption, or on any exception, the original post data
					// is returned unchanged.
					String getPost = "xmas-json={\"biz\":\"" + biz + "\",\"sys\":" + sys + "}";
					return getPost;
				} else {// 不加密情况下 直接返回
					return postData;
				} 
			} catch (Exception e) {
				e.printStackTrace();
				return postData;
			}

	}

}
