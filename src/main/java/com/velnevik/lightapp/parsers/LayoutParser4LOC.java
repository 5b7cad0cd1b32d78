/*
 * Builds a LayoutClass model from layout XML and hands it to the calling screen through
 * LayoutParseCallback. The XML can come from a file, a network download or an in-memory string,
 * chosen by parserLayoutSource. Each parseXml* method posts MSG_PREPARE_PARSE to a main-looper
 * handler, which shows a progress dialog. It then runs parse on a new thread and stores the result
 * in the shared layoutClass field. Finally it posts MSG_END_PARSER, which closes the dialog and
 * passes layoutClass to the callback on the UI thread.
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

@SuppressLint("HandlerLeak")
public class LayoutParser4LOC extends BaseParser {
	// 解析过程消息
	private static final int MSG_PREPARE_PARSE = 1; // 准备解析
	private static final int MSG_END_PARSER = 2; // 解析结束
	// xml来源类型
	private static final String TYPE_FILE = "file";
	/**
	 * These source types are compared case-insensitively against LayoutSourceClass.getType in
	 * parserLayoutSource.
	 */
	private static final String TYPE_NET = "net";
	private static final String TYPE_STRING = "string";
	// 存储的数据路径
	private static final String DATA_DIR_SDCARD = JQDeviceInformation.getSDCardPath()
		+ JQFrameworkConfig.getInst().getConfigValue("tempfilePath");

	/**
	 * Percentage positions in parse cast this to Activity to read screen size and status bar
	 * height, so those positions need an Activity context.
	 */
	private Context context;
	// 监听
	private LayoutParseCallback callback;

	/**
	 * Written by the worker thread and read by the handler after MSG_END_PARSER. If a parse throws
	 * or finds no source, it keeps its earlier value, which is null for a new parser.
	 */
	private LayoutClass layoutClass;

	/**
	 * The cast makes any context that does not implement LayoutParseCallback fail here with
	 * ClassCastException.
	 */
	public LayoutParser4LOC(Context context) {
		this.context = context;
		this.callback = (LayoutParseCallback) context;
	}

	/**
	 * Pull-parses the stream in one pass, filling builder variables on START_TAG and attaching
	 * finished objects on END_TAG. The stream is closed on success.
	 */
	public LayoutClass parse(InputStream is) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(is, "UTF-8");
		// 返回默认的事件类型，这里也就是START_DOCUMENT
		int eventType = parser.getEventType();
		LayoutClass layoutClass = new LayoutClass();
		// 解析的数据结果
		List<WebClass> jqWebPages = new ArrayList<WebClass>();
		// Stays null until the index tag is seen; launcher items and right buttons closed before
		// that are not stored.
		HomeClass homeClass = null;
		// 右侧入口
		RightBtnItem rbitem = null;
		// 网页解析对象
		WebClass webClass = null;
		// 网页源
		List<WebSourceClass> sourceItems = null;
		// launcher解析对象
		LauncherItem item = null;
		// 解析开始
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					// 获取背景图片
					if (tagName.equalsIgnoreCase("jqBackground")) {
						PageBackgroundClass backgroundClass = new PageBackgroundClass();
						backgroundClass.setType(parser.getAttributeValue(null, "type"));
						// nextText moves the parser to this element's END_TAG, so the END_TAG
						// branch below never sees it. This is harmless because only item, rightBtn
						// and jqWebPage are handled there.
						backgroundClass.setText(parser.nextText());
						layoutClass.setPageBackground(backgroundClass);
					}
					// 登录回调
					if (tagName.equalsIgnoreCase("loginCallback")) {
						LoginClass login = new LoginClass();
						login.loginCallbackName = parser.nextText();
						layoutClass.setLoginClass(login);
					}
					if (tagName.equalsIgnoreCase("com_pactera_zh_loc_index")) {
						homeClass = new HomeClass();
						homeClass.isEdit = parser.getAttributeValue(null, "isEdit");
						homeClass.editCallback = parser.getAttributeValue(null,
							"editCallback");
					}
					// Child tags from icon to size are stored only while an item is open, that is
					// between item's start and end tags.
					if (tagName.equalsIgnoreCase("item")) {
						item = new LauncherItem();
						item.type = parser.getAttributeValue(null, "type");
					}
					if (tagName.equalsIgnoreCase("icon") && item != null) {
						item.icon = parser.nextText();
					}
					if (tagName.equalsIgnoreCase("title1") && item != null) {
						item.title1 = parser.nextText();
					}
					if (tagName.equalsIgnoreCase("title2") && item != null) {
						item.bottomTitle = parser.nextText();
					}
					if (tagName.equalsIgnoreCase("messageNum") && item != null) {
						item.messageNum = parser.nextText();
					}
					if (tagName.equalsIgnoreCase("size") && item != null) {
						item.size = parser.nextText();
					}
					// jsString is routed to the open launcher item here, and to the open right
					// button by the separate check below.
					if (tagName.equalsIgnoreCase("jsString")) {
						// 普通入口
						if (item != null) {
							item.jsString = parser.nextText();
						}
					}

					// 编辑区域右边的按钮入口
					if (tagName.equalsIgnoreCase("rightBtn")) {
						rbitem = new RightBtnItem();
					}
					if (tagName.equalsIgnoreCase("normal_icon") && rbitem != null) {
						rbitem.normal_icon = parser.nextText();
					}
					if (tagName.equalsIgnoreCase("press_icon") && rbitem != null) {
						rbitem.press_icon = parser.nextText();
					}
					if (tagName.equalsIgnoreCase("jsString")) {
						// 编辑区域右边的按钮入口
						if (rbitem != null) {
							rbitem.jsString = parser.nextText();
						}
					}

					// Starts a new web page with a fresh source list. Its position string is split
					// into x, y, width and height, and each part becomes a pixel value.
					if (tagName.equalsIgnoreCase("jqWebPage")) {
						// 初始化网页资源集合
						sourceItems = new ArrayList<WebSourceClass>();
						webClass = new WebClass();
						webClass.setName(parser.getAttributeValue(null, "name"));
						String positionStr = parser.getAttributeValue(null, "position");

						webClass.setPosition(positionStr);
						webClass.setZoom(Boolean.valueOf(parser.getAttributeValue(null, "zoom")));
						webClass.setVisible(Boolean.valueOf(parser.getAttributeValue(null,
							"visible")));
						String[] split = splitPosition(positionStr, parser);
						String xStr = split[0];
						String yStr = split[1];
						String widthStr = split[2];
						String heightStr = split[3];
						double x, y, width, height;
						try {
							// A percentage is taken of the screen width; for example, "50%" on a
							// 1080-pixel-wide screen gives x = 0.5 * 1080 = 540.
							if (xStr.endsWith("%")) {
								x = parsePercentString(xStr)
									* JQDeviceInformation.getScreenWidth((Activity) context);
							} else {
								x = Double.parseDouble(xStr);
							}
							// Vertical percentages use the screen height minus the status bar; for
							// example, "10%" with height 1920 and status bar 60 gives 0.1 * 1860 =
							// 186.
							if (yStr.endsWith("%")) {
								double statusBarHeight = JQUtils
									.getStatusBarHeight((Activity) context);
								y = parsePercentString(yStr)
									* (JQDeviceInformation.getScreenHeight((Activity) context) - statusBarHeight);
							} else {
								y = Double.parseDouble(yStr);
							}
							if (widthStr.endsWith("%")) {
								width = parsePercentString(widthStr)
									* JQDeviceInformation.getScreenWidth((Activity) context);
							} else {
								width = Double.parseDouble(widthStr);
							}
							if (heightStr.endsWith("%")) {
								double statusBarHeight = JQUtils
									.getStatusBarHeight((Activity) context);
								height = parsePercentString(heightStr)
									* (JQDeviceInformation.getScreenHeight((Activity) context) - statusBarHeight);
							} else {
								height = Double.parseDouble(heightStr);
							}
						} catch (NumberFormatException e) {
							throw new XmlPullParserException("invalid position: " + positionStr, parser, e);
						}

						webClass.setX(x);
						webClass.setY(y);
						webClass.setWidth(width);
						webClass.setHeight(height);

					}
					// A source is added only after a jqWebPage has started, and goes to that
					// page's list.
					if (tagName.equalsIgnoreCase("source") && sourceItems != null) {
						WebSourceClass webSourceClass = new WebSourceClass();
						webSourceClass.setType(parser.getAttributeValue(null, "type"));
						webSourceClass.setText(parser.nextText());
						sourceItems.add(webSourceClass);
					}
					break;
				case XmlPullParser.END_TAG:
					// 结束标记
					String name = parser.getName();
					// Closing an item attaches it to the home class if one exists. Clearing item
					// stops later child tags from writing into it.
					if (name.equalsIgnoreCase("item")) {
						if (homeClass != null) {
							homeClass.itemList.add(item);
						}
						item = null;
					}
					if (name.equalsIgnoreCase("rightBtn")) {
						if (homeClass != null) {
							homeClass.rbitemList.add(rbitem);
						}
						rbitem = null;
					}

					if (name.equalsIgnoreCase("jqWebPage") && webClass != null) {
						webClass.setWebSourceClassList(sourceItems);
						jqWebPages.add(webClass);
					}
					// Reassigned at every end tag, so the result always reflects the latest web
					// list and home class.
					layoutClass.setWebList(jqWebPages);
					layoutClass.setHomeClass(homeClass);
					break;
			}
			// 进入下一次解析
			eventType = parser.next();
		}
		// 关闭输入流
		is.close();
		return layoutClass;
	}

	/**
	 * Reads the text before the first "%" and divides by 100; for example, "25%" gives 0.25. Text
	 * without a number throws NumberFormatException.
	 */
	private double parsePercentString(String str){
		int index = str.indexOf("%");
		return Double.parseDouble(str.substring(0, index))/100;
	}
	
	/**
	 * Bound to the main looper, so the dialog and the callback run on the UI thread whatever
	 * thread sends the message.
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
					JQCustomDialog.getInst().cancelProgressDialog();
					// Receives whatever layoutClass holds, which may be null when no source was
					// found or parsing failed.
					callback.layoutParseCallback(layoutClass);

					break;

			}
			super.handleMessage(msg);
		}
	};

	private void sendMessage(int what) {
		Message msg = handler.obtainMessage(what);
		handler.sendMessage(msg);
	}

	/**
	 * Looks for the file first in the SD card temp directory, then in the configured assets
	 * folder, then in the app's internal files directory.
	 */
	public void parseXmlFile(final String fileName) {
		sendMessage(MSG_PREPARE_PARSE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String filePath = DATA_DIR_SDCARD + "/" + fileName;
				File file = new File(filePath);
				// The assets are tried only when the SD card copy is missing.
				if (!file.exists()) {
					InputStream in = null;
					try {
						String assetsPath = JQFrameworkConfig.getInst().getConfigValue("assetsfilePath")
							+ "/" + fileName;
						in = context.getAssets().open(assetsPath);
					} catch (IOException e) {
						// 不在assets中，改用应用内部文件目录
						in = null;
					}
					if (in != null) {
						try {
							// After a successful assets parse, file still points at the missing SD
							// card path, so the block below is skipped.
							layoutClass = parse(in);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} else {
						// Gives the block below a second place to look when the name is not found
						// in the assets.
						file = new File(JQApplication.getInst().getFilesDir().getAbsoluteFile() + "/" + fileName);
					}
				}

				if (file.exists()) {
					InputStream inputStream = null;
					try {
						inputStream = new FileInputStream(file);
						layoutClass = parse(inputStream);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Sent on every path, including failures, so the progress dialog is always closed
				// and the callback always fires.
				sendMessage(MSG_END_PARSER);
			}
		}).start();
	}

	public void parseXmlNet(final String reqUrl) {
		sendMessage(MSG_PREPARE_PARSE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A null download skips parsing, and the callback then gets the earlier
				// layoutClass value.
				String text = HttpTextDownloader.readText(reqUrl, "UTF-8");
				try {
					if (text != null) {
						// getBytes uses the platform default charset, while parse reads the bytes
						// as UTF-8.
						layoutClass = parse(new ByteArrayInputStream(text.getBytes()));
					}
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				sendMessage(MSG_END_PARSER);
			}
		}).start();
	}

	public void parseXmlString(final String xml) {
		// The full XML text is logged before parsing.
		Log.d("xml解析  ", xml);
		sendMessage(MSG_PREPARE_PARSE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					layoutClass = parse(new ByteArrayInputStream(xml.getBytes()));
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				sendMessage(MSG_END_PARSER);
			}
		}).start();
	}

	// 对外接口
	public static void parserLayoutSource(Context context, LayoutSourceClass layoutSource) {
		// Each call uses a new parser, so its layoutClass starts as null and is not shared with
		// other requests.
		LayoutParser4LOC parser = new LayoutParser4LOC(context);
		Log.d("LayoutSource.type", layoutSource.getType());
		// The checks are independent. A type matching none of them starts no parse, shows no
		// dialog and never calls the callback.
		if (layoutSource.getType().equalsIgnoreCase(TYPE_FILE)) {
			parser.parseXmlFile(layoutSource.getText());
		}
		if (layoutSource.getType().equalsIgnoreCase(TYPE_NET)) {
			parser.parseXmlNet(layoutSource.getText());
		}
		if (layoutSource.getType().equalsIgnoreCase(TYPE_STRING)) {
			parser.parseXmlString(layoutSource.getText());
		}

	}
}
