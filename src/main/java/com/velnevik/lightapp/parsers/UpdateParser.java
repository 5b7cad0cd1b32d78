/*
 * Downloads an update descriptor from a URL on a new thread and reads the client and resource
 * versions, their update URLs and the force-update flag into an UpdateClass. The result goes to
 * the context, which must implement UpdateParseCallback.
 */
package com.velnevik.lightapp.parsers;

import android.content.Context;

import com.velnevik.lightapp.common.HttpTextDownloader;
import com.velnevik.lightapp.model.UpdateClass;
import com.velnevik.lightapp.parsers.callback.UpdateParseCallback;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 解析在线更新。
 */
public class UpdateParser extends BaseParser {
    private UpdateParseCallback callback;

    public UpdateParser(Context context) {
        callback = (UpdateParseCallback)context;
    }

    /**
     * Stores the text of each recognised tag via nextText, so a repeated tag overwrites the
     * earlier one; unrecognised tags are ignored.
     */
    @Override
    public UpdateClass parse(InputStream is) throws XmlPullParserException, IOException {
        XmlPullParser parser = getXmlPullParser(is);

        UpdateClass updateClass = new UpdateClass();

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_DOCUMENT:
                break;
            case XmlPullParser.START_TAG:
                String name = parser.getName();

                if (name.equalsIgnoreCase("androidClientVersion")) {
                    updateClass.setClientVersion(parser.nextText());
                }
                if (name.equalsIgnoreCase("androidClientUpdateUrl")) {
                    updateClass.setClientUpdateUrl(parser.nextText());
                }
                if (name.equalsIgnoreCase("androidResourceVersion")) {
                    updateClass.setResourceVersion(parser.nextText());
                }
                if (name.equalsIgnoreCase("androidResourceUpdateUrl")) {
                    updateClass.setResourceUpdateUrl(parser.nextText());
                }
                if (name.equalsIgnoreCase("androidForceUpdate")) {
                    updateClass.setForceUpdate(parser.nextText());
                }

                break;
            // The loop exits on END_DOCUMENT, so this label is never reached inside it and simply
            // falls into default.
            case XmlPullParser.END_DOCUMENT:

            default:
                break;
            }
            eventType = parser.next();
        }

        is.close();
        return updateClass;
    }

    /**
     * The callback runs on this worker thread, not the main thread, and receives null when parsing
     * throws.
     */
    public void doParse(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = HttpTextDownloader.readText(url, "UTF-8");

                UpdateClass updateClass = null;
                try {
                    updateClass = parse(new ByteArrayInputStream(result.getBytes()));
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                callback.updateParseCallback(updateClass);
            }
        }).start();
    }
    
    /**
     * Creates a parser for the context and starts the download and parse in the background.
     */
    public static void parseUpdateXml(Context context, String url) {
        UpdateParser parser = new UpdateParser(context);
        parser.doParse(url);
    }
}
