/*
 * Builds a LayoutClass from layout XML and hands it to the hosting Context on the main thread.
 * parserLayoutSource picks a loader from the source's type: a local file (external storage first,
 * then assets, then FilePath), a downloaded URL, or an inline string. Each loader first posts
 * MSG_PREPARE_PARSE, which shows a progress dialog. It then runs parse on a new thread and stores
 * the result in the shared layoutClass field. Finally it posts MSG_END_PARSER, which dismisses the
 * dialog and passes layoutClass to the callback.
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

import com.velnevik.common.JQDeviceInformation;
import com.velnevik.common.JQFrameworkConfig;
import com.velnevik.lightapp.FilePath;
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
 * <p>
 * 布局xml文件解析工具类，解析的xml数据封装成LayoutClass对象
 * </p>
 * <br>
 */
@SuppressLint("HandlerLeak")
public class LayoutParser extends BaseParser {

    /**
     * Message codes for the main-thread handler; a loader sends PREPARE before starting its worker
     * thread and END after the parse attempt.
     */
    private final static int MSG_PREPARE_PARSE = 1, MSG_END_PARSER = 2;
    private final static String TYPE_FILE = "file";
    private final static String TYPE_NET = "net";
    private final static String TYPE_STRING = "string";
    /**
     * Computed once when the class loads by joining the device's SD card path with the configured
     * "tempfilePath" value; parseXmlFile looks here first.
     */
    private final static String DATA_DIR_SDCARD = JQDeviceInformation
            .getSDCardPath()
            + JQFrameworkConfig.getInst().getConfigValue("tempfilePath");

    /**
     * Same object as context, cast in the constructor; it receives the parsed layout in
     * handleMessage.
     */
    private LayoutParseCallback callback;
    /**
     * Written by the worker thread and read by the handler when MSG_END_PARSER arrives; if parsing
     * fails or no file is found it keeps its earlier value (null on a fresh parser), and the
     * callback still receives it.
     */
    private LayoutClass layoutClass;
    private Context context;
    /**
     * Bound to the main looper, so the dialog calls and the callback run on the UI thread even
     * though messages are sent from worker threads.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PREPARE_PARSE:// 准备解析
                    JQCustomDialog.getInst()
                            .showProgressDialog(
                                    context,
                                    context.getResources().getString(
                                            R.string.dialog_msg_parsing_layout));
                    break;
                case MSG_END_PARSER:// 结束解析
                    JQCustomDialog.getInst().cancelProgressDialog();
                    callback.layoutParseCallback(layoutClass);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The context must implement LayoutParseCallback or the cast throws ClassCastException; it
     * must also be an Activity when a jqWebPage position uses percentages.
     */
    public LayoutParser(Context context) {
        this.context = context;
        this.callback = (LayoutParseCallback) context;
    }

    /**
     * 得到的xml数据封装成LayoutClass对象
     *
     * @param is
     * @return
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public LayoutClass parse(InputStream is) throws XmlPullParserException,
            IOException {
        // Walks the pull-parser events in one pass and keeps the element being filled in local
        // holders; the stream is closed before returning.
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "UTF-8");
        int eventType = parser.getEventType();
        LayoutClass layout = new LayoutClass();
        // Holders for the current launcher item, home section, right button and web page; child
        // tags write into whichever holder their parent start tag last created.
        LauncherItem li = null;
        HomeClass homeClass = null;
        RightBtnItem rbi = null;
        WebClass webClass = null;
        // Collects every finished jqWebPage; the list is created empty, so a document without web
        // pages still sets an empty list on the layout.
        List<WebClass> webList = new ArrayList<WebClass>();
        List<WebSourceClass> wscList = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:// 节点开始
                    String tagName = parser.getName();
                    // Tag names are matched case-insensitively, and every if is checked, so one
                    // tag name can trigger more than one branch.
                    if (tagName.equalsIgnoreCase("jqBackground")) {
                        PageBackgroundClass pb = new PageBackgroundClass();
                        pb.setType(parser.getAttributeValue(null, "type"));
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // so the END_TAG case below still sees that element close.
                        pb.setText(parser.nextText());
                        layout.setPageBackground(pb);
                    }
                    if (tagName.equalsIgnoreCase("loginCallback")) {
                        LoginClass loginClass = new LoginClass();
                        loginClass.loginCallbackName = parser.nextText();
                        layout.setLoginClass(loginClass);
                    }
                    if (tagName.equalsIgnoreCase("com_velnevik_lightapp_index")) {
                        homeClass = new HomeClass();
                        homeClass.isEdit = parser.getAttributeValue(null, "isEdit");
                        homeClass.editCallback = parser.getAttributeValue(
                                null, "editCallback");
                    }
                    // An item start tag begins a new LauncherItem; icon, title1, title2,
                    // messageNum and size fill it until its end tag adds it to homeClass.itemList.
                    if (tagName.equalsIgnoreCase("item")) {
                        li = new LauncherItem();
                        li.type = parser.getAttributeValue(null, "type");
                    }
                    if (tagName.equalsIgnoreCase("icon"))
                        li.icon = parser.nextText();

                    if (tagName.equalsIgnoreCase("title1"))
                        li.title1 = parser.nextText();

                    if (tagName.equalsIgnoreCase("title2"))
                        li.bottomTitle = parser.nextText();
                    if (tagName.equalsIgnoreCase("messageNum"))
                        li.messageNum = parser.nextText();
                    if (tagName.equalsIgnoreCase("size"))
                        li.size = parser.nextText();

                    // jsString can belong to a launcher item or to a right button; the null checks
                    // pick whichever holder is open.
                    if (tagName.equalsIgnoreCase("jsString")) {
                        if (li != null) {
                            li.jsString = parser.nextText();
                        }
                    }

                    // A rightBtn start tag begins a new RightBtnItem; normal_icon, press_icon and
                    // jsString fill it until its end tag adds it to homeClass.rbitemList.
                    if (tagName.equalsIgnoreCase("rightBtn")) {
                        rbi = new RightBtnItem();
                    }
                    if (tagName.equalsIgnoreCase("normal_icon"))
                        rbi.normal_icon = parser.nextText();

                    if (tagName.equalsIgnoreCase("press_icon"))
                        rbi.press_icon = parser.nextText();

                    if (tagName.equalsIgnoreCase("jsString")) {
                        if (rbi != null) {
                            rbi.jsString = parser.nextText();
                        }
                    }

                    // 解析到jqWebPage 表明有新的web页面要解析了，要将webSourceList重新new一下
                    if (tagName.equalsIgnoreCase("jqWebPage")) {
                        // A fresh source list per page keeps source tags from leaking into the
                        // previous page, whose list was already handed over at its end tag.
                        wscList = new ArrayList<WebSourceClass>();
                        webClass = new WebClass();
                        webClass.setName(parser.getAttributeValue(null, "name"));
                        String position = parser.getAttributeValue(null,
                                "position");
                        webClass.setPosition(position);
                        // Boolean.valueOf is true only for "true" in any case; a missing or other
                        // attribute value gives false.
                        webClass.setZoom(Boolean.valueOf(parser
                                .getAttributeValue(null, "zoom")));
                        webClass.setVisible(Boolean.valueOf(parser
                                .getAttributeValue(null, "visible")));

                        // Pixel geometry of the page, derived from the four position parts split
                        // by splitPosition in BaseParser.
                        double realx = 0, realy = 0, realw = 0, realh = 0;

                        String[] arr = splitPosition(position, parser);
                        String x = arr[0], y = arr[1], w = arr[2], h = arr[3];

                        try {
                            // A percentage is scaled against the screen, and any other value is
                            // taken as an absolute number. Widths use the full screen width: on a
                            // 1080-pixel-wide screen "50%" gives 0.5 × 1080 = 540.
                            if (x.endsWith("%")) {
                                double percentx = parsePercentString(x);
                                realx = percentx
                                        * JQDeviceInformation
                                        .getScreenWidth((Activity) context);
                            } else
                                realx = Double.parseDouble(x);

                            // Heights use the screen height minus the status bar: with a 1920
                            // screen and a 60 status bar, "10%" gives 0.1 × 1860 = 186.
                            if (y.endsWith("%")) {
                                double percenty = parsePercentString(y);
                                realy = percenty
                                        * (JQDeviceInformation
                                        .getScreenHeight((Activity) context) - JQUtils
                                        .getStatusBarHeight((Activity) context));
                            } else
                                realy = Double.parseDouble(y);

                            if (w.endsWith("%")) {
                                double percentw = parsePercentString(w);
                                realw = percentw
                                        * JQDeviceInformation
                                        .getScreenWidth((Activity) context);
                            } else
                                realw = Double.parseDouble(w);

                            if (h.endsWith("%")) {
                                double percenth = parsePercentString(h);
                                realh = percenth
                                        * (JQDeviceInformation
                                        .getScreenHeight((Activity) context) - JQUtils
                                        .getStatusBarHeight((Activity) context));
                            } else
                                realh = Double.parseDouble(h);
                        } catch (NumberFormatException e) {
                            // A part that is neither a number nor a number followed by "%" stops
                            // the whole parse with this exception, keeping the position text and
                            // the cause.
                            throw new XmlPullParserException("invalid position: " + position, parser, e);
                        }

                        webClass.setX(realx);
                        webClass.setY(realy);
                        webClass.setWidth(realw);
                        webClass.setHeight(realh);

                    }

                    // Each source tag adds one WebSourceClass (type attribute plus text) to the
                    // list of the most recently started jqWebPage.
                    if (tagName.equalsIgnoreCase("source")) {
                        WebSourceClass webSourceClass = new WebSourceClass();
                        webSourceClass.setType(parser.getAttributeValue(null, "type"));
                        webSourceClass.setText(parser.nextText());
                        wscList.add(webSourceClass);
                    }
                    break;
                case XmlPullParser.END_TAG:// 节点结束
                    tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("item")) {
                        // item and rightBtn end tags add to homeClass, so they must come after the
                        // com_velnevik_lightapp_index start tag.
                        homeClass.itemList.add(li);
                        li = null;
                    }
                    if (tagName.equalsIgnoreCase("rightBtn")) {
                        homeClass.rbitemList.add(rbi);
                        rbi = null;
                    }
                    // Only at the page's end tag is its source list attached and the page added to
                    // webList, so a page cut off before its end tag is dropped.
                    if (tagName.equalsIgnoreCase("jqWebPage")) {
                        // 将wscList封装到webClass对应的属性中
                        webClass.setWebSourceClassList(wscList);
                        webList.add(webClass);
                    }
                    // 不break，每个节点结束后都更新layout
                case XmlPullParser.END_DOCUMENT:// 文档结束
                    // 将parse到的web页面信息set到layout节点
                    layout.setWebList(webList);
                    // 将解析到的首页页面信息set到layout
                    layout.setHomeClass(homeClass);
                    // The loop exits before handling END_DOCUMENT, so these setters run only
                    // through the fall-through from END_TAG. They repeat after every end tag, and
                    // the last one leaves the layout holding the final webList and homeClass.
                    break;
                default:
                    break;
            }
            // Advances to the next event; a malformed document throws XmlPullParserException here,
            // out to the caller.
            eventType = parser.next();
        }
        is.close();
        return layout;
    }

    /**
     * 将百分比字符串解析成值 90%-->0.9
     *
     * @param src
     * @return
     */
    private double parsePercentString(String src) {
        // Strips everything from the first "%" on and divides by 100: "90%" gives 90 / 100 = 0.9,
        // and "12.5%" gives 0.125. It is only called after endsWith("%") has matched, so the index
        // is never -1.
        StringBuffer sb = new StringBuffer(src);
        int index = sb.indexOf("%");
        String substring = sb.substring(0, index);
        double percent = Double.parseDouble(substring);
        double value = percent / 100;
        return value;
    }

    /**
     * 发送消息
     *
     * @param what
     */
    private void sendMessage(int what) {
        // obtainMessage reuses a pooled Message already targeted at this handler, so sending it
        // queues the message for the main thread.
        Message msg = handler.obtainMessage(what);
        handler.sendMessage(msg);
    }

    /**
     * 解析XML文件，该方法new一个线程来解析
     *
     * @param fileName
     */
    public void parseXmlFile(final String fileName) {
        // The dialog message is queued before the thread starts, so on the main thread it is
        // handled before the end message.
        sendMessage(MSG_PREPARE_PARSE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 先找sdcard中的文件，没有则读取assets中的文件，assets中也没有则使用FilePath下的文件
                StringBuffer filePath = new StringBuffer(DATA_DIR_SDCARD + "/" + fileName);
                // Lookup order is external-storage file, then the asset under the configured
                // "assetsfilePath", then the file under FilePath.path.
                File file = new File(filePath.toString());
                // If the asset opens, file still points to the missing external-storage path, so
                // the later file.exists branch is skipped and only the asset is parsed.
                if (!file.exists()) {
                    InputStream assetsInputStream;
                    try {
                        StringBuffer assetpath = new StringBuffer(JQFrameworkConfig.getInst()
                                .getConfigValue("assetsfilePath")).append("/").append(fileName);
                        assetsInputStream = context.getAssets().open(assetpath.toString());
                    } catch (IOException e) {
                        // The asset failed to open, so file is repointed at the FilePath location,
                        // and the file.exists check below parses it if it is present.
                        StringBuffer assetpath = new StringBuffer(FilePath.path).append("/").append(fileName);
                        file = new File(assetpath.toString());
                        assetsInputStream = null;
                    }
                    if (assetsInputStream != null) {
                        try {
                            layoutClass = parse(assetsInputStream);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (assetsInputStream != null) {
                                try {
                                    assetsInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                }

                // True for either the external-storage file or the FilePath fallback; if neither
                // exists nothing is parsed here.
                if (file.exists()) {
                    InputStream is = null;
                    try {
                        is = new FileInputStream(file);
                        layoutClass = parse(is);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Sent whether or not a parse succeeded, so the progress dialog is always
                // dismissed and the callback always fires.
                sendMessage(MSG_END_PARSER);
            }
        }).start();
    }

    /**
     * 解析网络上的XML文件，该方法new一个线程来解析
     *
     * @param reqUrl
     */
    public void parseXmlNet(final String reqUrl) {
        sendMessage(MSG_PREPARE_PARSE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Downloads the whole response as UTF-8 text on the worker thread before parsing
                // begins.
                String xmlString = HttpTextDownloader.readText(reqUrl,
                        "UTF-8");
                try {
                    // getBytes uses the platform default charset, while parse decodes the stream
                    // as UTF-8.
                    layoutClass = parse(new ByteArrayInputStream(xmlString
                            .getBytes()));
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
     * 解析XML字符串，该方法new一个线程来解析
     *
     * @param xmlString
     */
    public void parseXmlString(final String xmlString) {
        // Same flow as parseXmlNet but without a download: the given string is parsed directly on
        // a worker thread.
        sendMessage(MSG_PREPARE_PARSE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    layoutClass = parse(new ByteArrayInputStream(xmlString
                            .getBytes()));
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Sent after a success or a caught exception alike, so the dialog is closed either
                // way.
                sendMessage(MSG_END_PARSER);
            }
        }).start();
    }

    /**
     * 解析页面布局配置文件
     *
     * @param context
     * @param lsc     布局xml源
     */
    public static void parserLayoutSource(Context context, LayoutSourceClass lsc) {
        // Each call creates its own parser, so concurrent sources do not share a layoutClass
        // field.
        LayoutParser lp = new LayoutParser(context);
        Log.d("LayoutSource.type", lsc.getType());
        // Types are matched case-insensitively against "file", "net" and "string"; any other type
        // starts no parse, shows no dialog and never calls the callback.
        if (lsc.getType().equalsIgnoreCase(TYPE_FILE)) {
            lp.parseXmlFile(lsc.getText());
        }
        if (lsc.getType().equalsIgnoreCase(TYPE_NET)) {
            lp.parseXmlNet(lsc.getText());
        }
        if (lsc.getType().equalsIgnoreCase(TYPE_STRING)) {
            lp.parseXmlString(lsc.getText());
        }
    }

}
