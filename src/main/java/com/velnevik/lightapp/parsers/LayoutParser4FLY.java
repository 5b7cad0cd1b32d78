/*
 * Builds a layout model (page background, login callback, a home screen of launcher items and
 * right-hand buttons, and a list of positioned web pages) from layout XML, read from a local file,
 * a URL or an in-memory string. Each entry point posts a message that shows a progress dialog,
 * parses on a new worker thread, and stores the result in the shared layoutClass field. A handler
 * bound to the main looper then closes the dialog and hands that field to the context, which must
 * act as the LayoutParseCallback and, for percentage positions, be an Activity.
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
 * 解析FLY的布局xml
 */
@SuppressLint("HandlerLeak")
public class LayoutParser4FLY extends BaseParser{
    /**
     * Used for assets, resources, the progress dialog and screen metrics; the percentage branches
     * in parse cast it to Activity.
     */
    private Context context;
    private static final String TYPE_FILE= "file";
    private static final String TYPE_NET= "net";
    private static final String TYPE_STRING= "string";

    /**
     * Shared between the worker thread that writes it and the main-thread handler that passes it
     * to the callback. A failed parse only prints the exception, so the callback then gets the
     * previous value, or null on a fresh parser.
     */
    private LayoutClass layoutClass;
    //程序的数据存储目录
    private static final String DATA_DIR_SDCARD = JQDeviceInformation.getSDCardPath() +
            JQFrameworkConfig.getInst().getConfigValue("tempfilePath");
    /**
     * The same object as context, cast in the constructor; a context that does not implement
     * LayoutParseCallback makes the constructor throw ClassCastException.
     */
    private LayoutParseCallback callback;


    /**
     * Message codes for the handler: the first shows the progress dialog, the second dismisses it
     * and delivers the result.
     */
    private static final int MSG_PREPARE_PARSE = 1;
    private static final int MSG_END_PARSER = 2;

    /**
     * The context serves as both the UI context and the result callback.
     */
    public LayoutParser4FLY(Context context) {
        super();
        this.context = context;
        callback = (LayoutParseCallback) context;
    }

    /**
     * 解析xml分别加到layoutClass对象的pageBackground、loginClass、webList和homeClass变量上
     * @param inStream
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public LayoutClass parse(InputStream inStream) throws XmlPullParserException, IOException {
        // Tag names are matched with equalsIgnoreCase, so element case does not matter; the input
        // is decoded as UTF-8.
        XmlPullParser xmlPullParser = Xml.newPullParser();
        xmlPullParser.setInput(inStream, "UTF-8");
        LayoutClass layoutClass = new LayoutClass();
        List<WebClass> webList = new ArrayList<WebClass>();
        int eventType = xmlPullParser.getEventType();

        HomeClass homeClass = null;
        LauncherItem launcherItem = null;
        RightBtnItem rightBtnItem = null;
        WebClass htmlClass = null;
        List<WebSourceClass> wscList = null;
        // Each tag check below is a separate if rather than else-if. Leaf values are read with
        // nextText, which moves the parser onto that element's END_TAG; the following next() skips
        // past it, so only container tags (item, rightBtn, jqWebPage) reach the END_TAG branch.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    // Do Nothing
                    break;
                case XmlPullParser.START_TAG:

                    String tagName = xmlPullParser.getName();

                    // The background's type attribute is read before nextText, because nextText
                    // moves the parser off the start tag, where attributes are no longer
                    // available.
                    if (tagName.equalsIgnoreCase("jqBackground")) {//存放首页背景信息
                        PageBackgroundClass pageBackgroundClass = new PageBackgroundClass();
                        pageBackgroundClass.setType(xmlPullParser.getAttributeValue(null, "type"));
                        pageBackgroundClass.setText(xmlPullParser.nextText());
                        layoutClass.setPageBackground(pageBackgroundClass);
                    }
                    if (tagName.equalsIgnoreCase("loginCallback")){
                        LoginClass loginClass = new LoginClass();
                        loginClass.loginCallbackName = xmlPullParser.nextText();
                        layoutClass.setLoginClass(loginClass);
                    }
                    //后面解析的开始行------------------------------------------
                    if (tagName.equalsIgnoreCase("com_pactera_zh_fly_index")){//layout
                        // Only the last index element is kept. item and rightBtn closings append
                        // to this object's lists, so the index element must come before them.
                        homeClass = new HomeClass();
                        homeClass.isEdit = xmlPullParser.getAttributeValue(null, "isEdit");
                        homeClass.editCallback = xmlPullParser.getAttributeValue(null, "editCallback");
                    }
                    //item循环开始
                    if (tagName.equalsIgnoreCase("item")){
                        // Starts a launcher item that the following icon, title1, title2,
                        // messageNum, size and jsString children fill in. It is appended to
                        // homeClass when its end tag is seen.
                        launcherItem = new LauncherItem();
                        launcherItem.type = xmlPullParser.getAttributeValue(null, "type");
                    }
                    if (tagName.equalsIgnoreCase("icon")) {
                        launcherItem.icon = xmlPullParser.nextText();
                    }
                    if (tagName.equalsIgnoreCase("title1")) {
                        launcherItem.title1 = xmlPullParser.nextText();
                    }
                    if (tagName.equalsIgnoreCase("title2")) {
                        launcherItem.bottomTitle = xmlPullParser.nextText();
                    }
                    if (tagName.equalsIgnoreCase("messageNum")) {
                        launcherItem.messageNum = xmlPullParser.nextText();
                    }
                    if (tagName.equalsIgnoreCase("size")) {
                        launcherItem.size = xmlPullParser.nextText();
                    }
                    // jsString belongs to whichever of launcherItem or rightBtnItem is open; each
                    // is reset to null at its end tag, and the null checks route the text to the
                    // open one.
                    if (tagName.equalsIgnoreCase("jsString") && null != launcherItem){
                        launcherItem.jsString = xmlPullParser.nextText();
                    }
                    //rightBtn开始
                    if (tagName.equalsIgnoreCase("rightBtn")){
                        // Collects normal_icon, press_icon and jsString children; it is appended
                        // to homeClass.rbitemList at the matching end tag.
                        rightBtnItem = new RightBtnItem();
                    }
                    if (tagName.equalsIgnoreCase("normal_icon")){
                        rightBtnItem.normal_icon = xmlPullParser.nextText();
                    }
                    if (tagName.equalsIgnoreCase("press_icon")){
                        rightBtnItem.press_icon = xmlPullParser.nextText();
                    }
                    if (tagName.equalsIgnoreCase("jsString") && null != rightBtnItem){
                        rightBtnItem.jsString = xmlPullParser.nextText();
                    }


                    //----jqWebPage-start----
                    if (tagName.equalsIgnoreCase("jqWebPage")) {
                        // A fresh source list per page, so source elements attach only to the
                        // jqWebPage that encloses them.
                        wscList = new ArrayList<WebSourceClass>();
                        htmlClass = new WebClass();
                        htmlClass.setName(xmlPullParser.getAttributeValue(null, "name"));
                        String position = xmlPullParser.getAttributeValue(null, "position");
                        htmlClass.setPosition(position);
                        // Boolean.valueOf yields true only for "true" in any case; a missing
                        // attribute (null) or any other text gives false.
                        htmlClass.setZoom(Boolean.valueOf(xmlPullParser.getAttributeValue(null, "zoom")));
                        htmlClass.setVisible(Boolean.valueOf(xmlPullParser.getAttributeValue(null, "visible")));

                        // The four parts are taken as x, y, width and height, in that order.
                        String[] coords = splitPosition(position, xmlPullParser);
                        String xStr = coords[0];//x坐标
                        String yStr = coords[1];//y坐标
                        String wStr = coords[2];//width
                        String hStr = coords[3];//height

                        double xd;
                        double yd;
                        double wd;
                        double hd;

                        try {
                            // Percent values scale against screen size, x and width by screen
                            // width, y and height by screen height minus the status bar. For
                            // example, with a 1080x1920 screen and a 72 px status bar, width "50%"
                            // becomes 0.5*1080 = 540, and height "25%" becomes 0.25*(1920-72) =
                            // 462. Values without % are parsed as plain numbers.
                            if(xStr.endsWith("%")){
                                xd = parsePercentString(xStr) * JQDeviceInformation.getScreenWidth((Activity)context);
                            } else {
                                xd = Double.parseDouble(xStr);
                            }

                            if(yStr.endsWith("%")){
                                yd = parsePercentString(yStr) *
                                        (JQDeviceInformation.getScreenHeight((Activity)context) - JQUtils.getStatusBarHeight((Activity)context));
                            } else {
                                yd = Double.parseDouble(yStr);
                            }

                            if(wStr.endsWith("%")){
                                wd = parsePercentString(wStr) * JQDeviceInformation.getScreenWidth((Activity)context);
                            } else {
                                wd = Double.parseDouble(wStr);
                            }

                            if(hStr.endsWith("%")){
                                hd = parsePercentString(hStr) *
                                        (JQDeviceInformation.getScreenHeight((Activity)context) - JQUtils.getStatusBarHeight((Activity)context));
                            } else {
                                hd = Double.parseDouble(hStr);
                            }
                        } catch (NumberFormatException e) {
                            // A malformed number is reported as an XML error carrying the raw
                            // position text, so callers handle it like any other parse failure.
                            throw new XmlPullParserException("invalid position: " + position, xmlPullParser, e);
                        }
                        htmlClass.setX(xd);
                        htmlClass.setY(yd);
                        htmlClass.setWidth(wd);
                        htmlClass.setHeight(hd);
                    }

                    // The type attribute is read before nextText for the same reason as the
                    // background; each source is added to the list of the page opened most
                    // recently.
                    if (tagName.equalsIgnoreCase("source")) {
                        //wsc added to wscList
                        WebSourceClass wsc = new WebSourceClass();
                        wsc.setType(xmlPullParser.getAttributeValue(null, "type"));
                        wsc.setText(xmlPullParser.nextText());
                        wscList.add(wsc);
                    }
                    //----jqWebPage-end----

                    break;
                // END_TAG closes the containers opened in the START_TAG branch and attaches them
                // to their parents.
                case XmlPullParser.END_TAG:
                    String endTagName = xmlPullParser.getName();
                    if (endTagName.equalsIgnoreCase("item")){
                        homeClass.itemList.add(launcherItem);
                        launcherItem = null;
                    }
                    if (endTagName.equalsIgnoreCase("rightBtn")){
                        homeClass.rbitemList.add(rightBtnItem);
                        rightBtnItem = null;
                    }
                    // Only here does a page enter webList with its sources; htmlClass is not
                    // cleared and is replaced at the next jqWebPage start.
                    if (endTagName.equalsIgnoreCase("jqWebPage")) {
                        htmlClass.setWebSourceClassList(wscList);
                        webList.add(htmlClass);
                    }
                    // ----jqWebPage-end----

                    break;
                default:
                    break;
            }
            eventType = xmlPullParser.next();
        }
        // webList may be empty, and homeClass is null if no index element appeared. The input
        // stream is closed before returning, and the callers' finally blocks close it again.
        layoutClass.setWebList(webList);
        layoutClass.setHomeClass(homeClass);
        // 关闭当前打开的输入流
        inStream.close();

        return layoutClass;
    }


    /**
     * Takes the text before the first '%' and divides it by 100, e.g. "12.5%" gives 0.125. It is
     * only called after an endsWith("%") check, so indexOf always finds the sign.
     */
    private double parsePercentString(String percentStr){
        String numStr = percentStr.substring(0, percentStr.indexOf("%"));
        return Double.parseDouble(numStr)/100;
    }




    /**
     * Bound to the main looper, so the dialog and the callback run on the UI thread even though
     * worker threads send the messages. Both codes go through this one handler in order, so the
     * dialog is shown before it is cancelled.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PREPARE_PARSE:
                    //显示进度对话框
                    JQCustomDialog.getInst().showProgressDialog(context,
                            context.getResources().getString(R.string.dialog_msg_parsing_layout));
                    break;
                // Delivers whatever layoutClass holds when the message is handled, including null
                // or a stale value after a failed parse.
                case MSG_END_PARSER:
                    JQCustomDialog.getInst().cancelProgressDialog();
                    callback.layoutParseCallback(layoutClass);
                    break;

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Callable from any thread; obtainMessage reuses a pooled Message targeted at this handler.
     */
    private void sendMessage(int what) {
        Message msg = handler.obtainMessage(what);
        handler.sendMessage(msg);
    }

    /**
     * Looks first in the data directory, then in assets under the configured assetsfilePath, then
     * in the app's files directory. The end message is sent whether or not anything was found or
     * parsed.
     */
    public void parseXmlFile(final String filePathName) {
        sendMessage(MSG_PREPARE_PARSE);

        new Thread(new Runnable() {

            @Override
            public void run() {
                // DATA_DIR_SDCARD is computed once, when the class loads, from the SD card path
                // plus the configured tempfilePath.
                File file = new File(DATA_DIR_SDCARD + "/" + filePathName);

                // The catch below handles only a failed asset open, the sole IOException thrown
                // outside the inner try, and points file at the files directory. After a
                // successful asset parse file still does not exist, so the block below is skipped.
                if (!file.exists()) {
                    try {
                        String assetPath = JQFrameworkConfig.getInst().
                                getConfigValue("assetsfilePath") + "/" + filePathName;
                        InputStream inputStream = context.getAssets().open(assetPath);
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
                        //local config file path
                        file = new File(JQApplication.getInst().getFilesDir().getAbsoluteFile()
                                + "/" + filePathName);
                    }
                }
                // Reached with either the data-directory file or the files-directory fallback.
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
                // Sent after every path, so the dialog always closes and the callback always fires
                // once per call.
                sendMessage(MSG_END_PARSER);
            }
        }).start();
    }

    /**
     * Downloads the text on the worker thread so the network call stays off the UI thread, then
     * parses it like a string.
     */
    public void parseXmlNet(final String reqUrl) {
        sendMessage(MSG_PREPARE_PARSE);

        new Thread(new Runnable() {

            @Override
            public void run() {
                String result = HttpTextDownloader.readText(reqUrl, "UTF-8");
                try {
                    // getBytes() encodes with the platform default charset while parse decodes as
                    // UTF-8; these match on Android, whose default is UTF-8.
                    layoutClass = parse(new ByteArrayInputStream(result.getBytes()));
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
     * Parses on a worker thread even though the XML is already in memory, so callers get the same
     * dialog and callback flow as the other sources.
     */
    public void parseXmlString(final String str) {
        sendMessage(MSG_PREPARE_PARSE);

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Same encoding pairing as the network path: default-charset bytes read back
                    // as UTF-8.
                    layoutClass = parse(new ByteArrayInputStream(str.getBytes()));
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
     * Picks the entry point from the source type, case-insensitively. A type that matches none of
     * file, net or string starts nothing, so no dialog appears and no callback fires. A new parser
     * is created per call, so its layoutClass starts as null.
     */
    public static void parserLayoutSource(final Context context, LayoutSourceClass lsc) {
        LayoutParser4FLY layoutParser4FLY = new LayoutParser4FLY(context);

        Log.d("LayoutSource.type", lsc.getType());

        // The three checks are independent ifs; the type can match at most one constant, so at
        // most one parse starts.
        if (lsc.getType().equalsIgnoreCase(TYPE_FILE)) {
            layoutParser4FLY.parseXmlFile(lsc.getText());
        }
        if (lsc.getType().equalsIgnoreCase(TYPE_NET)) {
            layoutParser4FLY.parseXmlNet(lsc.getText());
        }
        if (lsc.getType().equalsIgnoreCase(TYPE_STRING)) {
            layoutParser4FLY.parseXmlString(lsc.getText());
        }
    }


}
