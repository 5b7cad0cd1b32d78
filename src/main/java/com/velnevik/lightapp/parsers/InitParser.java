/*
 * Loads init.xml and turns it into an InitClass. getInitClass picks the source: a file under
 * FilePath.path, otherwise an asset under the configured assets folder, otherwise init.xml at the
 * assets root. parse then walks the pull-parser events. Simple tags fill InitClass fields, and
 * orientation writes the global Constants.ORIENTATION directly. The children of a privateParameter
 * block are collected into a map that is copied into two global stores when the block closes. Any
 * read or XML error is printed and gives null.
 */
package com.velnevik.lightapp.parsers;

import android.content.Context;
import android.util.Log;

import com.velnevik.common.JQFrameworkConfig;
import com.velnevik.common.JQObjectStores;
import com.velnevik.lightapp.FilePath;
import com.velnevik.lightapp.common.Constants;
import com.velnevik.lightapp.model.InitClass;
import com.velnevik.lightapp.model.LayoutSourceClass;
import com.velnevik.lightapp.util.JQGlobalObjectUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Init.xml解析类
 * 
 */
public class InitParser extends BaseParser {
	private static final String DATA_DIR_SDCARD = FilePath.path;
	/**
	 * parse uses this context when it stores private parameters, so getInitClass must set it
	 * before calling parse.
	 */
	private Context context;

	public InitClass getInitClass(Context context) {
		String fileName = DATA_DIR_SDCARD + "/init.xml";
		this.context = context;
		String fileName2 = FilePath.path + "/init.xml";
		try {
			File initFile = new File(fileName);
			if (!initFile.exists()) {
				initFile = new File(fileName2);
			}
			InputStream inputStream = null;
			if (!initFile.exists()) {
				// If the configured assets folder has no init.xml, the root asset is tried; if
				// that also fails, the IOException reaches the outer catch and the method returns
				// null.
				try {
					inputStream = context.getAssets().open(JQFrameworkConfig.getInst().getConfigValue("assetsfilePath") + "/init.xml");
				} catch (Exception e) {
					inputStream = context.getAssets().open("init.xml");
				}
			} else {
				inputStream = new FileInputStream(initFile);
			}
			// parse closes the stream once it reaches the end of the document.
			return parse(inputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		// Reached on a missing source, a read failure or malformed XML, so callers must handle
		// null.
		return null;
	}

	/**
	 * pull-parse解析
	 */
	@Override
	public InitClass parse(InputStream fileInputStream) throws XmlPullParserException, IOException {
		XmlPullParser xmlParser = getXmlPullParser(fileInputStream);
		InitClass initClass = new InitClass();
		int eventType = xmlParser.getEventType();// 获取事件类型
		Map<String, String> privateParameter=null;
		while (eventType != XmlPullParser.END_DOCUMENT) {// 如果文档没有结束就一直循环往下执行
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:// 判断当前事件是否是文档开始事件.
				break;

			case XmlPullParser.START_TAG:// 判断当前事件是否是标签元素开始事件
				String tagName = xmlParser.getName();
				if (tagName.equalsIgnoreCase("resVersion")) {
					// nextText returns the element's text and leaves the parser on its END_TAG, so
					// that END_TAG never reaches the switch.
					String resVersion = xmlParser.nextText();
					initClass.setResVersion(resVersion);

				} else if (tagName.equalsIgnoreCase("updateUrl")) {
					String updateUrl = xmlParser.nextText();
					initClass.setUpdateUrl(updateUrl);
				}

				else if (tagName.equalsIgnoreCase("loginAutoPage")) {
					LayoutSourceClass resourceClass = new LayoutSourceClass();
					// The attribute must be read before nextText, because attributes are no longer
					// available once the parser has moved to the END_TAG.
					String loginPageTypeStr = xmlParser.getAttributeValue(null, "type");
					String loginText = xmlParser.nextText();
					resourceClass.setType(loginPageTypeStr);
					resourceClass.setText(loginText);
					initClass.setLoginPage(resourceClass);
				}

				else if (tagName.equalsIgnoreCase("indexPage")) {
					LayoutSourceClass resourceClass = new LayoutSourceClass();
					String indexPageTypeStr = xmlParser.getAttributeValue(null, "type");
					String indexText = xmlParser.nextText();
					resourceClass.setType(indexPageTypeStr);
					resourceClass.setText(indexText);
					initClass.setIndexPage(resourceClass);
				}

				else if (tagName.equalsIgnoreCase("orientation")) {
					String orientationStr = xmlParser.nextText().trim();
					// Empty or non-numeric text keeps the orientation as it is.
					try {
						// For example, " 1 " is trimmed and stored as 1.
						Constants.ORIENTATION = Integer.parseInt(orientationStr);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				// 解析私有参数到GlobalObject
				else if (tagName.equalsIgnoreCase("privateParameter")) {
					// Each opening tag starts a new map, so a second block does not reuse entries
					// from the first.
					privateParameter = new HashMap<String, String>();
				}else if (privateParameter != null) {
					Log.d("PrivateParameter.tagName", tagName);
					// A parameter tag with child elements makes nextText throw, which fails the
					// whole parse.
					privateParameter.put(tagName, xmlParser.nextText());
				}

				break;

			case XmlPullParser.END_TAG:// 判断当前事件是否是标签元素结束事件
				// Only elements not read with nextText, such as privateParameter, get here.
				tagName = xmlParser.getName();// 标签名称
				Log.d("XmlPullParser.END_TAG", "标签："+tagName);
				// Copies the entries into both stores (JQGlobalObjectUtil and JQObjectStores) and
				// then drops the map, so a later block starts with a fresh map.
				if(tagName.equalsIgnoreCase("privateParameter")){
					// The map is non-null here because the matching opening tag created it.
					Log.d("PrivateParameter.column", ""+privateParameter.size());
					Set<Map.Entry<String, String>> set = privateParameter.entrySet();
					for(Map.Entry<String, String> item:set){
						JQGlobalObjectUtil.getInst(context).putObject(item.getKey(), item.getValue());
						JQObjectStores.getInst().putObject(item.getKey(), item.getValue());
					}
					privateParameter.clear();
					privateParameter=null;
				}

				break;
			}
			// Each pass moves to the next event, and the loop stops at END_DOCUMENT.
			eventType = xmlParser.next();// 进入下一个元素并触发相应事件
		}

		fileInputStream.close();
		return initClass;
	}
	

	/**
	 * 解析Init.xml
	 * 
	 * @param context
	 * @return
	 */
	public static InitClass parseInitXml(Context context) {
		// Each call creates a new parser, so the context field is never shared between calls.
		InitParser parser = new InitParser();
		return parser.getInitClass(context);
	}
}
