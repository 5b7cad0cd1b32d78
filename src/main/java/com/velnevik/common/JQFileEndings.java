/*
 * Loads named lists of file endings from an XML stream into a static map. Each array element is
 * keyed by its first attribute and holds the text of its item children. init must run before
 * getFileEndingsByName, which returns null for unknown names.
 */
package com.velnevik.common;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class JQFileEndings {
	private static Map<String, String[]> fileEndMap;

	/**
	 * Each call replaces the map, so only the arrays from the last stream remain.
	 */
	public static void init(InputStream inputStream) {
		fileEndMap = new HashMap<String, String[]>();
		buildConfig(inputStream);
	}

	public static String[] getFileEndingsByName(String arrayName) {
		return fileEndMap.get(arrayName);
	}

	private static void buildConfig(InputStream inputStream) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inputStream, "UTF-8");
			int evtType = parser.getEventType();
			String currKey = "";
			List<String> items = new ArrayList<String>();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				switch (evtType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().toLowerCase().equals("array")) {
						currKey = parser.getAttributeValue(0);
					}
					if (parser.getName().toLowerCase().equals("item")) {
						// nextText reads the item's text and leaves the parser on its end tag.
						// Items accumulate until the enclosing array closes, so an array with
						// items ".jpg" and ".png" maps to [".jpg", ".png"].
						items.add(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().toLowerCase().equals("array")) {
						String[] endings = items.toArray(new String[items.size()]);
						fileEndMap.put(currKey, endings);
						items.clear();
					}
					break;
				}
				evtType = parser.next();
			}
		} catch (XmlPullParserException e) {
			Log.e("JQFileEndings", e.getDetail() + "");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("JQFileEndings", e.getMessage() + "");
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				Log.e("JQFileEndings", e.getMessage() + "");
				e.printStackTrace();
			}
		}
	}
}
