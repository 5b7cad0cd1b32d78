/*
 * Loads a layout description as XML from a file, a URL or a string, turns it into a LayoutClass
 * model, and hands it to the supplied context. Each public entry point sends MSG_PREPARE_PARSE to
 * show a progress dialog, then runs parse on a new worker thread and stores the result in
 * layoutClass. It then sends MSG_END_PARSER, and the main-thread handler closes the dialog and
 * passes layoutClass to the context's callback. The context must implement LayoutParseCallback,
 * and must be an Activity when page positions use percentages. parserLayoutSource picks the entry
 * point from a LayoutSourceClass type.
 */
package com.velnevik.lightapp.parsers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.velnevik.common.JQApplication;
import com.velnevik.common.JQDeviceInformation;
import com.velnevik.common.JQFrameworkConfig;
import com.velnevik.lightapp.R;
import com.velnevik.lightapp.common.HttpTextDownloader;
import com.velnevik.lightapp.model.HomeClass;
import com.velnevik.lightapp.model.LauncherItem;
import com.velnevik.lightapp.model.LayoutClass;
import com.velnevik.lightapp.model.LayoutSourceClass;
import com.velnevik.lightapp.model.LoginClass;
import com.velnevik.lightapp.model.PageBackgroundClass;
import com.velnevik.lightapp.model.RightBtnItem;
import com.velnevik.lightapp.model.WebClass;
import com.velnevik.lightapp.model.WebSourceClass;
import com.velnevik.lightapp.parsers.callback.LayoutParseCallback;
import com.velnevik.ui.JQCustomDialog;
import com.velnevik.util.JQUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 布局文件解析程序
 */
@SuppressLint("HandlerLeak")
public class LayoutParser4GS extends BaseParser {
	/**
	 * Computed once, when the class loads, from the SD card path plus the configured
	 * "tempfilePath"; parseXmlFile looks here first.
	 */
	private final static String DATA_DIR_SDCARD = JQDeviceInformation.getSDCardPath()
			+ JQFrameworkConfig.getInst().getConfigValue("tempfilePath");
	/**
	 * The three source types are matched case-insensitively in parserLayoutSource; any other type
	 * starts nothing.
	 */
	private static final String TYPE_NET = "net";
	private static final String TYPE_FILE = "file";
	private static final String TYPE_STRING = "string";

	private static final int MSG_END_PARSER = 0x02;
	private static final int MSG_PREPARE_PARSE = 0x01;

	private Context context;
	/**
	 * Written by the worker thread and read by the handler. If parsing throws, it keeps its
	 * earlier value, which is null for a new parser, so the callback can receive null.
	 */
	private LayoutClass layoutClass;
	private LayoutParseCallback callback;

	public LayoutParser4GS(Context context) {
		this.context = context;
		// A context that does not implement LayoutParseCallback fails here with
		// ClassCastException.
		callback = (LayoutParseCallback) context;
	}

	/**
	 * Bound to the main looper, so the dialog and the callback always run on the UI thread,
	 * whichever thread sends the message.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PREPARE_PARSE:
				JQCustomDialog.getInst().showProgressDialog(context,
						context.getResources().getString(R.string.dialog_msg_parsing_layout));
				break;
			case MSG_END_PARSER:
				// 加载进度条取消
				JQCustomDialog.getInst().cancelProgressDialog();
				callback.layoutParseCallback(layoutClass);
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * 开启线程解析xml文件
	 * 
	 * @param fileName
	 *            xml文件名
	 */
	public void parseXmlFile(final String fileName) {
		// Sent on the caller's thread before the worker starts, so the dialog message is queued
		// ahead of the end message.
		sendMessage(MSG_PREPARE_PARSE);
		new Thread(new Runnable() {
			public void run() {

				// Lookup order is the SD card temp directory, then assets, then the app files
				// directory. When the assets file opens, f still points at the missing SD card
				// file, so the block below is skipped.
				File f = new File(DATA_DIR_SDCARD + "/" + fileName);
				InputStream is = null;
				if (!f.exists()) {
					// 读取assets文件夹中布局文件
					try {
						// An IOException is swallowed and leaves is null, which selects the
						// files-directory fallback below.
						String assetsFilePath = JQFrameworkConfig.getInst().getConfigValue("assetsfilePath");
						is = context.getAssets().open(assetsFilePath + "/" + fileName);

					} catch (IOException e) {
					}

					if (is != null) {
						try {
							layoutClass = parse(is);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								if (is != null) {
									is.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} else {
						// 如果打开asset中文件失败，则解析files中布局文件
						f = new File(JQApplication.getInst().getFilesDir().getAbsoluteFile() + "/" + fileName);
					}
				}

				// Here f is either the existing SD card file or the files-directory file. If
				// neither exists, nothing is parsed, layoutClass is unchanged and only the end
				// message follows.
				if (f.exists()) {
					try {
						is = new FileInputStream(f);
						layoutClass = parse(is);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							if (is != null) {
								is.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// Sent on every path, including a missing file or a failed parse, so the progress
				// dialog is always dismissed.
				sendMessage(MSG_END_PARSER);
			}
		}).start();

	}

	/**
	 * 解析网络页
	 * 
	 * @param reqUrl
	 *            网络地址
	 */
	public void parseXmlNet(final String reqUrl) {
		sendMessage(MSG_PREPARE_PARSE);
		new Thread(new Runnable() {
			public void run() {
				String xml = HttpTextDownloader.readText(reqUrl, "UTF-8");
				InputStream xmlStream = new ByteArrayInputStream(xml.getBytes());
				try {
					// Parse errors are only logged; the end message below is still sent.
					layoutClass = parse(xmlStream);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				sendMessage(MSG_END_PARSER);
			}
		}).start();

	}

	/**
	 * 解析字符串
	 * 
	 * @param xml
	 *            字符串内容
	 */
	public void parseXmlString(final String xml) {
		sendMessage(MSG_PREPARE_PARSE);
		new Thread(new Runnable() {
			public void run() {

				// Same flow as parseXmlNet without the download step.
				InputStream xmlStream = new ByteArrayInputStream(xml.getBytes());
				try {
					layoutClass = parse(xmlStream);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				sendMessage(MSG_END_PARSER);
			}
		}).start();

	}

	/**
	 * logic:xml解析通用方法
	 * 
	 * @param is
	 *            布局xml输入流
	 * @return 解析得到的布局
	 * @throws XmlPullParserException
	 *             xml格式错误
	 * @throws IOException
	 *             读取失败
	 */
	@Override
	public LayoutClass parse(InputStream is) throws XmlPullParserException, IOException {
		// A single pass over pull events. Start tags create or fill the current holders
		// (launcherItem, rightBtnItem, webClass, webSourceList), and end tags attach finished
		// holders to their parents.
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(is, "UTF-8"); // 设置输入流 并指明编码方式

		LayoutClass layout = new LayoutClass();
		List<WebClass> webList = new ArrayList<WebClass>();
		HomeClass homeClass = null;
		LauncherItem launcherItem = null;
		RightBtnItem rightBtnItem = null;
		WebClass webClass = null;
		WebSourceClass webSourceClass = null;
		List<WebSourceClass> webSourceList = null;
		String position = null;

		int eventType = pullParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				String name = pullParser.getName();
				if (name.equalsIgnoreCase("jqBackground")) {
					PageBackgroundClass pageBackgroundClass = new PageBackgroundClass();
					pageBackgroundClass.setType(pullParser.getAttributeValue(null, "type"));
					// nextText reads up to the element's own end tag, so that END_TAG never
					// reaches the switch below; only container elements such as item, rightBtn and
					// jqWebPage produce END_TAG handling.
					pageBackgroundClass.setText(pullParser.nextText());

					layout.setPageBackground(pageBackgroundClass);

				}
				if (name.equalsIgnoreCase("loginCallback")) {
					LoginClass loginClass = new LoginClass();
					loginClass.loginCallbackName = pullParser.nextText();
					layout.setLoginClass(loginClass);
				}
				// Creates the HomeClass whose lists collect each finished item and rightBtn at
				// their end tags.
				if (name.equalsIgnoreCase("com_pactera_zh_gs_index")) {
					homeClass = new HomeClass();
					homeClass.isEdit = pullParser.getAttributeValue(null, "isEdit");
					homeClass.editCallback = pullParser.getAttributeValue(null, "editCallback");
				}
				// Starts a launcher entry that the icon, title1, title2 (stored as bottomTitle),
				// messageNum, size and jsString children then fill.
				if (name.equalsIgnoreCase("item")) {
					launcherItem = new LauncherItem();
					launcherItem.type = pullParser.getAttributeValue(null, "type");
				}

				if (name.equalsIgnoreCase("icon")) {
					launcherItem.icon = pullParser.nextText();
				}
				if (name.equalsIgnoreCase("title1")) {
					launcherItem.title1 = pullParser.nextText();
				}
				if (name.equalsIgnoreCase("title2")) {
					launcherItem.bottomTitle = pullParser.nextText();
				}
				if (name.equalsIgnoreCase("messageNum")) {
					launcherItem.messageNum = pullParser.nextText();

				}
				if (name.equalsIgnoreCase("size")) {
					launcherItem.size = pullParser.nextText();
				}
				// Which object receives jsString depends on which holder is non-null; both holders
				// are reset to null at their end tags.
				if (name.equalsIgnoreCase("jsString") && (launcherItem != null)) {
					launcherItem.jsString = pullParser.nextText();
				}
				if (name.equalsIgnoreCase("rightBtn")) {
					rightBtnItem = new RightBtnItem();
				}
				if (name.equalsIgnoreCase("normal_icon")) {
					rightBtnItem.normal_icon = pullParser.nextText();
				}
				if (name.equalsIgnoreCase("press_icon")) {
					rightBtnItem.press_icon = pullParser.nextText();
				}
				if (name.equalsIgnoreCase("jsString") && (rightBtnItem != null)) {
					rightBtnItem.jsString = pullParser.nextText();

				}
				// Each jqWebPage gets a new source list. Boolean.valueOf yields true only for
				// "true" in any case, so a missing zoom or visible attribute gives false.
				if (name.equalsIgnoreCase("jqWebPage")) {
					webSourceList = new ArrayList<WebSourceClass>();
					webClass = new WebClass();
					webClass.setName(pullParser.getAttributeValue(null, "name"));
					position = pullParser.getAttributeValue(null, "position");
					webClass.setPosition(position);
					webClass.setZoom(Boolean.valueOf(pullParser.getAttributeValue(null, "zoom")));
					webClass.setVisible(Boolean.valueOf(pullParser.getAttributeValue(null, "visible")));
					double x = 0;
					double y = 0;
					double w = 0;
					double h = 0;
					// Each value is either an absolute number or a percentage.
					// Percent x and w scale by screen width; percent y and h scale by screen
					// height minus the status bar. With width 1080, "50%" gives 540. With height
					// 1920 and a 60 status bar, "25%" gives (1920-60)*0.25 = 465.
					String[] parts = splitPosition(position, pullParser);
					String stringX = parts[0];
					String stringY = parts[1];
					String stringW = parts[2];
					String stringH = parts[3];
					try {
						if (stringX.endsWith("%")) {
							x = JQDeviceInformation.getScreenWidth((Activity) context) * parsePercentString(stringX);
						} else {
							x = Double.parseDouble(stringX);
						}
						if (stringY.endsWith("%")) {
							y = (JQDeviceInformation.getScreenHeight((Activity) context) - JQUtils.getStatusBarHeight((Activity) context))
									* parsePercentString(stringY);
						} else {
							y = Double.parseDouble(stringY);
						}
						if (stringW.endsWith("%")) {
							w = JQDeviceInformation.getScreenWidth((Activity) context) * parsePercentString(stringW);
						} else {
							w = Double.parseDouble(stringW);
						}
						if (stringH.endsWith("%")) {
							h = (JQDeviceInformation.getScreenHeight((Activity) context) - JQUtils.getStatusBarHeight((Activity) context))
									* parsePercentString(stringH);
						} else {
							h = Double.parseDouble(stringH);
						}
					} catch (NumberFormatException e) {
						// Rethrown as XmlPullParserException so the callers' existing handlers
						// catch a bad position value too.
						throw new XmlPullParserException("invalid position: " + position, pullParser, e);
					}

					webClass.setX(x);
					webClass.setY(y);
					webClass.setWidth(w);
					webClass.setHeight(h);
				}
				if (name.equalsIgnoreCase("source")) {
					webSourceClass = new WebSourceClass();
					webSourceClass.setType(pullParser.getAttributeValue(null, "type"));
					webSourceClass.setText(pullParser.nextText());
					// Appends to the source list of the jqWebPage opened most recently.
					webSourceList.add(webSourceClass);
				}
				break;
			case XmlPullParser.END_TAG:
				name = pullParser.getName();
				if (name.equalsIgnoreCase("item")) {
					homeClass.itemList.add(launcherItem);
					launcherItem = null;

				}
				if (name.equalsIgnoreCase("rightBtn")) {
					homeClass.rbitemList.add(rightBtnItem);
					rightBtnItem = null;
				}
				// Attaches the collected sources and adds the page; webClass itself is not cleared
				// here.
				if (name.equalsIgnoreCase("jqWebPage")) {
					webClass.setWebSourceClassList(webSourceList);
					webList.add(webClass);
				}
				// Runs on every end tag, but it always sets the same webList object, so the layout
				// ends up holding every page, together with the latest homeClass.
				layout.setWebList(webList);
				layout.setHomeClass(homeClass);
				break;
			}
			eventType = pullParser.next();
		}
		// parse closes the stream itself, so the close in parseXmlFile's finally block is a second
		// close.
		is.close();
		return layout;
	}

	private double parsePercentString(String percentStr) {
		// Divides the text before the first "%" by 100; for example, "12.5%" gives 0.125. An input
		// of just "%" throws NumberFormatException, which parse rethrows as shown above.
		return Double.parseDouble(percentStr.substring(0, percentStr.indexOf("%"))) / 100;
	}

	/**
	 * 发送消息
	 * 
	 * @param what
	 *            消息类型
	 */
	private void sendMessage(int what) {
		// obtainMessage takes a Message from the handler's pool rather than allocating a new one
		// each time.
		Message msg = handler.obtainMessage(what);
		handler.sendMessage(msg);
	}

	/**
	 * 解析layoutSource
	 */
	public static void parserLayoutSource(Context context, LayoutSourceClass source) {
		// Each call builds a new parser. The three type checks are independent, and a type
		// matching none of them shows no dialog and invokes no callback.
		LayoutParser4GS parser = new LayoutParser4GS(context);
		Log.d("LayoutSource.type", source.getType());
		if (source.getType().equalsIgnoreCase(TYPE_FILE)) {
			parser.parseXmlFile(source.getText());
		}

		if (source.getType().equalsIgnoreCase(TYPE_NET)) {
			parser.parseXmlNet(source.getText());
		}

		if (source.getType().equalsIgnoreCase(TYPE_STRING)) {
			parser.parseXmlString(source.getText());
		}
	}
}
