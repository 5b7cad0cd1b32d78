/*
 * Turns a layout XML document into a LayoutClass and hands it to the Context that built the
 * parser, which must implement LayoutParseCallback. parserLayoutSource picks the file, network or
 * string entry point by source type. Each entry point posts a message that shows a progress dialog
 * on the main looper, then parses on a new thread and stores the result in the layoutClass field.
 * A final message then closes the dialog and passes that field to the callback. parse walks the
 * pull events and builds page backgrounds, a login callback, a home class with launcher items and
 * right buttons, and web pages whose positions become pixels.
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
public class LayoutParser4CREW extends BaseParser {

	private Context context;

	private static final String TYPE_FILE = "file";

	private static final String TYPE_NET = "net";

	private static final String TYPE_STRING = "string";

	private static final int MSG_PREPARE_PARSE = 1;

	private static final int MSG_END_PARSER = 2;

	private static final String DATA_DIR_SDCARD = JQDeviceInformation
			.getSDCardPath()
			+ JQFrameworkConfig.getInst().getConfigValue("tempfilePath");

	/**
	 * Written by the worker thread and read by the handler on MSG_END_PARSER; if parsing fails it
	 * keeps its prior value, which is null for a new parser.
	 */
	private LayoutClass layoutClass;

	private LayoutParseCallback callback;

	/**
	 * Bound to the main looper, so the dialog calls and the callback run on the UI thread even
	 * though parsing runs on a worker thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PREPARE_PARSE:
				JQCustomDialog.getInst().showProgressDialog(
						context,
						context.getResources().getString(
								R.string.dialog_msg_parsing_layout));
				break;
			case MSG_END_PARSER:
				JQCustomDialog.getInst().cancelProgressDialog();
				callback.layoutParseCallback(layoutClass);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	public LayoutParser4CREW(Context context) {
		super();
		this.context = context;
		// A Context that does not implement LayoutParseCallback makes this cast throw
		// ClassCastException, so such a parser cannot be built.
		callback = (LayoutParseCallback) context;
	}

	@SuppressWarnings("deprecation")
	@Override
	public LayoutClass parse(InputStream inputStream)
			throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, "UTF-8");
		// This local shadows the field; the async entry points copy the returned value into the
		// field.
		LayoutClass layoutClass = new LayoutClass();
		List<WebClass> webList = new ArrayList<WebClass>();

		int event = parser.getEventType();
		// These hold the element being built across pull events: a start tag creates an object,
		// child tags fill it, and its end tag attaches it to its parent.
		WebClass wc = null;
		WebSourceClass wsc = null;
		List<WebSourceClass> wscList = null;
		HomeClass hc = null;
		LauncherItem item = null;
		RightBtnItem rbitem = null;
		String name;

		double x, y, width, height;

		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				
				if (name.equalsIgnoreCase("jqBackground")) {
					PageBackgroundClass pageBackground = new PageBackgroundClass();
					pageBackground.setType(parser.getAttributeValue(null,
							"type"));
					// nextText moves the parser to this element's end tag, and the loop's next()
					// steps past it, so the END_TAG branch never sees tags read this way.
					pageBackground.setText(parser.nextText());
					layoutClass.setPageBackground(pageBackground);
				}

				if(name.equalsIgnoreCase("loginCallback")){
					LoginClass loginClass = new LoginClass();
					loginClass.loginCallbackName = parser.nextText();
					layoutClass.setLoginClass(loginClass);
				}
				
				if (name.equalsIgnoreCase("com_pactera_zh_crew_index")) {
					hc = new HomeClass();
					hc.isEdit = parser.getAttributeValue(null, "isEdit");
					hc.editCallback = parser.getAttributeValue(null,
							"editCallback");
				}

				// item and rightBtn are read by attributes only, so their end tags reach the
				// END_TAG branch that adds them to the home class.
				if (name.equalsIgnoreCase("item")) {
					item = new LauncherItem();
					item.type = parser.getAttributeValue(null, "type");
				}

				if (name.equalsIgnoreCase("icon")) {
					item.icon = parser.nextText();
				}

				if (name.equalsIgnoreCase("title1")) {
					item.title1 = parser.nextText();
				}

				if (name.equalsIgnoreCase("title2")) {
					item.bottomTitle = parser.nextText();
				}

				if (name.equalsIgnoreCase("messageNum")) {
					item.messageNum = parser.nextText();
				}

				if (name.equalsIgnoreCase("size")) {
					item.size = parser.nextText();
				}

				// Inside an item the script goes to the item; items are reset to null at their end
				// tag, so a jsString outside any item falls to the right-button check below.
				if (name.equalsIgnoreCase("jsString")) {
					if (item != null) {
						item.jsString = parser.nextText();
					}
				}

				if (name.equalsIgnoreCase("rightBtn")) {
					rbitem = new RightBtnItem();
				}

				if (name.equalsIgnoreCase("normal_icon")) {
					rbitem.normal_icon = parser.nextText();
				}

				if (name.equalsIgnoreCase("press_icon")) {
					rbitem.press_icon = parser.nextText();
				}

				if (name.equalsIgnoreCase("jsString")) {
					if (rbitem != null) {
						rbitem.jsString = parser.nextText();
					}
				}

				if (name.equalsIgnoreCase("jqWebPage")) {
					wscList = new ArrayList<WebSourceClass>();
					wc = new WebClass();
					wc.setName(parser.getAttributeValue(null, "name"));

					String position = parser.getAttributeValue(null, "position");
					wc.setPosition(position);
					wc.setZoom(Boolean.valueOf(parser.getAttributeValue(null,
							"zoom")));
					wc.setVisible(Boolean.valueOf(parser.getAttributeValue(null,
							"visible")));
					
					// splitPosition comes from BaseParser and returns the x, y, width and height
					// strings in that order.
					String[] ps = splitPosition(position, parser);
					String xx =ps[0];
					String yy =ps[1];
					String ww =ps[2];
					String hh =ps[3];
					
					try {
						// A percent x scales the screen width: "50%" on a 1080-pixel-wide screen
						// gives 0.5 * 1080 = 540.
						if(xx.endsWith("%")){
							x = JQDeviceInformation.getScreenWidth((Activity)context)*parsePercentString(xx);
						}else{
							x = Double.parseDouble(xx);
						}
					
						if(yy.endsWith("%")){
							// Vertical percents scale the screen height minus the status bar: with
							// 1920 and 75, "10%" gives 1845 * 0.1 = 184.5.
							y = (JQDeviceInformation.getScreenHeight((Activity)context)-JQUtils.getStatusBarHeight((Activity)context))*parsePercentString(yy);
						}else{
							y = Double.parseDouble(yy);
						}
					
						if(ww.endsWith("%")){
							width = JQDeviceInformation.getScreenWidth((Activity)context)*parsePercentString(ww);
						}else{
							width = Double.parseDouble(ww);
						}
					

						if(hh.endsWith("%")){
							height = (JQDeviceInformation.getScreenHeight((Activity)context)-JQUtils.getStatusBarHeight((Activity)context))*parsePercentString(hh);
						}else{
							height = Double.parseDouble(hh);
						}
					} catch (NumberFormatException e) {
						// A bad number is rethrown as a parse error that carries the whole
						// position string and the parser location.
						throw new XmlPullParserException("invalid position: " + position, parser, e);
					}

					wc.setX(x);
					wc.setY(y);
					wc.setWidth(width);
					wc.setHeight(height);
				}
				
				if (name.equalsIgnoreCase("source")) {
					wsc = new WebSourceClass();
					wsc.setType(parser.getAttributeValue(null, "type"));
					wsc.setText(parser.nextText());
					// Sources are added to the list of the jqWebPage currently open, which the
					// page receives at its end tag.
					wscList.add(wsc);
				}
				break;
			case XmlPullParser.END_TAG:
				name = parser.getName();

				if (name.equalsIgnoreCase("item")) {
					// Items and right buttons are attached to the home class created by the index
					// element, so they are expected inside it.
					hc.itemList.add(item);
					item = null;
				}

				if (name.equalsIgnoreCase("rightBtn")) {
					hc.rbitemList.add(rbitem);
					rbitem = null;
				}

				if (name.equalsIgnoreCase("jqWebPage")) {
					wc.setWebSourceClassList(wscList);
					webList.add(wc);
				}
				// falls through: the web list and home class are stored after every end tag
			case XmlPullParser.END_DOCUMENT:
				// The web list and home class are stored on the result before the loop ends, so
				// the returned object holds the pages read so far.
				layoutClass.setWebList(webList);
				layoutClass.setHomeClass(hc);
				break;
			}
			event = parser.next();
		}
		inputStream.close();
		return layoutClass;
	}

	private double parsePercentString(String str){
		// Takes the text before the first '%' as a number of hundredths: "12.5%" gives 0.125.
		return Double.parseDouble(str.substring(0,str.indexOf("%")))/100;
	}
	
	private void sendMessage(int flag) {
		// obtainMessage reuses a pooled Message carrying only the what code, which handleMessage
		// switches on.
		Message msg = handler.obtainMessage(flag);
		handler.sendMessage(msg);
	}

	/**
	 * Lookup order: the temp directory on the SD card, then the assets folder, then the app's
	 * files directory. A successful asset parse leaves file at the missing SD card path, so the
	 * second block is skipped.
	 */
	public void parseXmlFile(final String fileName) {
		// Queued before the thread starts, so the dialog request reaches the main looper ahead of
		// the end message.
		sendMessage(MSG_PREPARE_PARSE);
		new Thread(new Runnable() {
			public void run() {
				InputStream inputStream = null;
				// A file in the SD card temp directory takes precedence over an asset or stored
				// file of the same name.
				File file = new File(DATA_DIR_SDCARD + "/" + fileName);
				if (!file.exists()) {
					try {
						String strFile = JQFrameworkConfig.getInst()
								.getConfigValue("assetsfilePath")
								+ "/"
								+ fileName;
						inputStream = context.getAssets().open(strFile);
						try {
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
					} catch (IOException e) {
						// not among the assets: fall back to the app's files directory
						file = new File(JQApplication.getInst().getFilesDir()
								.getAbsoluteFile()
								+ "/" + fileName);
					}
				}

				// Reached with the SD card file, with the files-directory file after an asset
				// miss, or, after a successful asset parse, with the missing SD card path, which
				// skips this block.
				if (file.exists()) {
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
				// Sent whether or not parsing succeeded, so the dialog always closes and the
				// callback always runs, possibly with a null layout.
				sendMessage(MSG_END_PARSER);
			}
		}).start();

	}

	public void parseXmlNet(final String reqUrl) {
		sendMessage(MSG_PREPARE_PARSE);
		new Thread(new Runnable() {
			public void run() {
				// The download runs on this worker thread, keeping network access off the main
				// thread.
				String xmlString = HttpTextDownloader.readText(reqUrl,"UTF-8");
				ByteArrayInputStream xmlStream = new ByteArrayInputStream(
						xmlString.getBytes());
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

	public void parseXmlString(final String xmlStr) {
		sendMessage(MSG_PREPARE_PARSE);
		new Thread(new Runnable() {
			public void run() {
				// Same flow as the network path without the download: parse the given text, then
				// signal completion.
				ByteArrayInputStream xmlStream = new ByteArrayInputStream(
						xmlStr.getBytes());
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
	 * Builds a new parser per call, so each result goes only to this context's callback.
	 */
	public static void parserLayoutSource(Context context,
			LayoutSourceClass layoutSource) {
		LayoutParser4CREW parser = new LayoutParser4CREW(context);
		Log.d("LayoutSource.type", layoutSource.getType());
		// Types are compared case-insensitively; a type other than file, net or string starts
		// nothing, so no dialog is shown and no callback runs.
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
