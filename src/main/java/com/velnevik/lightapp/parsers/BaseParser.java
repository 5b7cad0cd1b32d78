package com.velnevik.lightapp.parsers;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * xml文件解析基类(使用pull-parser方式解析)
 *
 */
public abstract class BaseParser {
	/**
	 * Never assigned here. InitParser declares its own context field, which hides this one.
	 */
	protected Context context = null;
	/**
	 * 解析输入流
	 * @param inputStream
	 */
	public abstract Object parse(InputStream inputStream)throws XmlPullParserException, IOException;
	
	/**
	 * Always decodes the stream as UTF-8. The stream is left open, and closing it is left to the
	 * subclass.
	 */
	public XmlPullParser getXmlPullParser(InputStream fileInputStream) throws XmlPullParserException{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(fileInputStream, "UTF-8");
		return parser;
	}

	/**
	 * Splits a position "x,y,width,height" after removing its spaces, so "0, 10%, 100%, 50%" gives
	 * four parts; parts after the fourth are ignored. A missing position or one with fewer than four
	 * parts fails the parse like malformed XML.
	 */
	protected static String[] splitPosition(String position, XmlPullParser parser) throws XmlPullParserException {
		if (position == null) {
			throw new XmlPullParserException("missing position", parser, null);
		}
		String[] parts = position.replace(" ", "").split(",");
		if (parts.length < 4) {
			throw new XmlPullParserException("invalid position: " + position, parser, null);
		}
		return parts;
	}
}
