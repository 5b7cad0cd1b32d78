package com.velnevik.common;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Framework settings from config.xml:
 * <pre>
 * &lt;config&gt;
 *     &lt;item key="domain" value="http://host:port"/&gt;
 *     &lt;item key="tempfilePath" value="/velnevik/temp"/&gt;
 * &lt;/config&gt;
 * </pre>
 * Until a config is loaded, getInst() returns an empty one.
 */
public class JQFrameworkConfig {
	private static final String FILE_NAME = "config.xml";
	private static final String TAG_ROOT = "config";
	private static final String TAG_ITEM = "item";
	private static final String ATTR_KEY = "key";
	private static final String ATTR_VALUE = "value";
	private static final String KEY_DOMAIN = "domain";

	private static JQFrameworkConfig inst = new JQFrameworkConfig();

	private Map<String, String> values = new LinkedHashMap<String, String>();

	private JQFrameworkConfig() {
	}

	public static JQFrameworkConfig getInst() {
		return inst;
	}

	/**
	 * Parses the stream (and closes it), then makes the result the current config.
	 */
	public static JQFrameworkConfig getInst(InputStream inputStream) throws IOException {
		JQFrameworkConfig config = new JQFrameworkConfig();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, "UTF-8");
			int evtType = parser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				if (evtType == XmlPullParser.START_TAG && TAG_ITEM.equals(parser.getName())) {
					String key = parser.getAttributeValue(null, ATTR_KEY);
					String value = parser.getAttributeValue(null, ATTR_VALUE);
					// An item without key or value is skipped, so save() can always write back.
					if (key != null && value != null) {
						config.values.put(key, value);
					}
				}
				evtType = parser.next();
			}
		} catch (XmlPullParserException e) {
			throw new IOException("config.xml: " + e.getMessage(), e);
		} finally {
			inputStream.close();
		}
		inst = config;
		return config;
	}

	/**
	 * Writes the current values to files/config.xml, in the format getInst(InputStream) reads.
	 */
	public void save(Context context) throws IOException {
		OutputStream os = new FileOutputStream(new File(context.getFilesDir(), FILE_NAME));
		try {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(os, "UTF-8");
			serializer.startDocument("UTF-8", null);
			serializer.startTag(null, TAG_ROOT);
			for (Map.Entry<String, String> entry : values.entrySet()) {
				serializer.startTag(null, TAG_ITEM);
				serializer.attribute(null, ATTR_KEY, entry.getKey());
				serializer.attribute(null, ATTR_VALUE, entry.getValue());
				serializer.endTag(null, TAG_ITEM);
			}
			serializer.endTag(null, TAG_ROOT);
			serializer.endDocument();
		} finally {
			os.close();
		}
	}

	/**
	 * Returns null when the key is absent.
	 */
	public String getConfigValue(String key) {
		return values.get(key);
	}

	/**
	 * Server base URL such as http://host:port, without a trailing '/'.
	 */
	public String getDomain() {
		return getConfigValue(KEY_DOMAIN);
	}
}
