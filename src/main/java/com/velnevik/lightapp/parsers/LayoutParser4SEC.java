/*
 * Turns a layout XML description into a LayoutClass holding web page areas, home-screen launcher
 * items, right title-bar buttons, a page background and a login callback name, then hands it to
 * the Activity that created the parser. The XML can come from a file name, a URL or a literal
 * string. Each entry point shows a progress dialog through the main-thread handler, runs parse on
 * a new thread, stores the result in the layoutClass field and then posts MSG_END_PARSER, whose
 * handler closes the dialog and calls the callback with that field. Inside parse, element content
 * is attached to whichever item, button or web page was opened most recently.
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
public class LayoutParser4SEC extends BaseParser {
    /**
     * Values of LayoutSourceClass type, compared ignoring case in parserLayoutSource to choose
     * inline-string, network or file loading.
     */
    private static final String TYPE_STRING = "string";
    private static final String TYPE_NET = "net";
    private static final String TYPE_FILE = "file";
    /**
     * Message codes for the main-thread handler: one shows the progress dialog, the other closes
     * it and delivers layoutClass.
     */
    private static final int MSG_PREPARE_PARSE = 1;
    private static final int MSG_END_PARSER = 2;
    /**
     * First directory parseXmlFile searches: the SD card path followed by the configured
     * tempfilePath, computed once when the class is loaded.
     */
    private static final String DATA_DIR_SDCARD = 
            JQDeviceInformation.getSDCardPath() + 
            JQFrameworkConfig.getInst().getConfigValue("tempfilePath");

    private Context context;
    private LayoutParseCallback callback;
    /**
     * Last parse result, written by the worker thread and read by the handler after
     * MSG_END_PARSER. When parse throws it keeps its previous value (null for a new parser), and
     * the callback receives that value.
     */
    private LayoutClass layoutClass;

    /**
     * The context doubles as the result receiver, so it must implement LayoutParseCallback or the
     * cast throws ClassCastException; parse also casts it to Activity to read screen sizes.
     */
    public LayoutParser4SEC(Context context) {
        this.context = context;
        callback=(LayoutParseCallback)context;
    }

    /**
     * Makes a single pass over pull-parser events, creating a model object on its opening tag and
     * finishing it on its closing tag; the stream is closed before a normal return.
     */
    @Override
    public LayoutClass parse(InputStream is) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "UTF-8");

        //xml解析出来的结果
        LayoutClass layoutClass = new LayoutClass();//整个xml的容器
        List<WebClass> list = new ArrayList<WebClass>();//xml中可能有多个web容器(包括body)
        LauncherItem item = null;//添加入口的容器
        RightBtnItem rbitem = null;//右标题栏按钮的容器
        HomeClass homeClass = null;
        WebClass webClass = null;//web容器
        List<WebSourceClass> webSourceList = null;
        WebSourceClass webSourceClass = null;//web容器子元素js or css的容器假如 是多个是用list数组来存放的

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                String name = parser.getName();

                // Each tag is tested against every name with separate ifs rather than else-if;
                // nextText reads the element's text and leaves the parser on that element's end
                // tag.
                if (name.equalsIgnoreCase("jqBackground")) {
                    PageBackgroundClass backgroundClass = new PageBackgroundClass();
                    backgroundClass.setType(parser.getAttributeValue(null,"type"));
                    backgroundClass.setText(parser.nextText());
                    layoutClass.setPageBackground(backgroundClass);
                }
                if (name.equalsIgnoreCase("loginCallback")) {
                    LoginClass loginClass = new LoginClass();
                    loginClass.loginCallbackName = parser.nextText();
                    layoutClass.setLoginClass(loginClass);
                }
                // Only this element creates homeClass, and items and right buttons are added to
                // its lists at their end tags, so it has to appear before them.
                if (name.equalsIgnoreCase("com_pactera_zh_sec_index")) {
                    homeClass=new HomeClass();
                    homeClass.isEdit=parser.getAttributeValue(null,"isEdit");
                    homeClass.editCallback=parser.getAttributeValue(null,"editCallback");
                }
                if (name.equalsIgnoreCase("item")) {
                    item = new LauncherItem();
                    item.type = parser.getAttributeValue(null, "type");
                }
                // icon, title1, title2, messageNum and size write into the item opened by the
                // latest item tag; title2 is stored as bottomTitle.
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
                // jsString is used by both items and right buttons; the null checks pick the
                // container that is currently open, which works because item and rbitem are reset
                // to null at their end tags.
                if (name.equalsIgnoreCase("jsString") && item!=null) {
                	item.jsString = parser.nextText();
                }
                if (name.equalsIgnoreCase("rightBtn")) {
                    rbitem = new RightBtnItem();
                }
                if (name.equalsIgnoreCase("normal_icon")) {
                	rbitem.normal_icon = parser.nextText();
                }
                if (name.equalsIgnoreCase("press_icon")) {
                	rbitem.press_icon=parser.nextText();
                }
                if (name.equalsIgnoreCase("jsString") && rbitem!=null) {
                	rbitem.jsString = parser.nextText();
                }
                // Each jqWebPage starts a fresh source list, so source elements attach to the page
                // that encloses them; the page joins the result at its end tag.
                if (name.equalsIgnoreCase("jqWebPage")) {
                    webSourceList = new ArrayList<WebSourceClass>();
                    webClass = new WebClass();
                    webClass.setName(parser.getAttributeValue(null, "name"));
                    String position = parser.getAttributeValue(null, "position");
                    webClass.setPosition(position);
                    // Boolean.valueOf yields true only for the text true in any letter case, so a
                    // missing zoom or visible attribute gives false.
                    webClass.setZoom(Boolean.valueOf(parser.getAttributeValue(null, "zoom")));
                    webClass.setVisible(Boolean.valueOf(parser.getAttributeValue(null, "visible")));
                    
                    //位置的计算
                    double x = 0;
                    double y = 0;
                    double width = 0;
                    double height = 0;
                    
                    // Indices 0 to 3 of the split position are read as x, y, width and height.
                    String[] parts = splitPosition(position, parser);
                    String xStr = parts[0];
                    String yStr = parts[1];
                    String widthStr = parts[2];
                    String heightStr = parts[3];

                    // Values ending in % scale a screen size: horizontal ones use the screen
                    // width, vertical ones the screen height minus the status bar. For example, an
                    // x of 50% on a 1080-pixel-wide screen gives 540. A height of 10% with a 1920
                    // screen and a 60-pixel status bar gives 0.1 × 1860 = 186. Other values are
                    // read as absolute numbers.
                    try {
                        if (xStr.endsWith("%")) {
                        	x = parsePercentString(xStr) * JQDeviceInformation.getScreenWidth((Activity)context);
                        } else {
                        	x = Double.parseDouble(xStr);
                        }
                    
                        if (yStr.endsWith("%")) {
                        	y = parsePercentString(yStr) * (JQDeviceInformation.getScreenHeight((Activity)context) - JQUtils.getStatusBarHeight((Activity)context));
                        } else {
                        	y = Double.parseDouble(yStr);
                        }
                    
                        if (widthStr.endsWith("%")) {
                        	width = parsePercentString(widthStr) * JQDeviceInformation.getScreenWidth((Activity)context);
                        } else {
                        	width = Double.parseDouble(widthStr);
                        }
                    
                        if (heightStr.endsWith("%")) {
                        	height = parsePercentString(heightStr) * (JQDeviceInformation.getScreenHeight((Activity)context) - JQUtils.getStatusBarHeight((Activity)context));
                        } else {
                        	height = Double.parseDouble(heightStr);
                        }
                    } catch (NumberFormatException e) {
                        // A malformed number is reported as an XmlPullParserException carrying the
                        // whole position string and the parser location, so callers handle a
                        // single exception type.
                        throw new XmlPullParserException("invalid position: " + position, parser, e);
                    }
                    
                    //赋值
                    webClass.setX(x);
                    webClass.setY(y);
                    webClass.setWidth(width);
                    webClass.setHeight(height);
                }
                // Sources are appended to the list of the most recent jqWebPage, in document
                // order.
                if (name.equalsIgnoreCase("source")) {
                    webSourceClass = new WebSourceClass();
                    webSourceClass.setType(parser.getAttributeValue(null, "type"));
                    webSourceClass.setText(parser.nextText());
                    
                    webSourceList.add(webSourceClass);
                }
                break;
            case XmlPullParser.END_TAG:
                String endTagName = parser.getName();
                // Closing an item or rightBtn moves it into homeClass's list and clears the
                // reference, so later jsString and child tags no longer reach it.
                if (endTagName.equalsIgnoreCase("item")) {
                    homeClass.itemList.add(item);
                    item=null;
                }
                if (endTagName.equalsIgnoreCase("rightBtn")) {
                    homeClass.rbitemList.add(rbitem);
                    rbitem=null;
                }
                if (endTagName.equalsIgnoreCase("jqWebPage")) {
                    webClass.setWebSourceClassList(webSourceList);
                    list.add(webClass);
                }
            // END_TAG has no break, so these assignments run after every end tag. The loop exits
            // before handling END_DOCUMENT itself, so this path is how the list and the home
            // object reach layoutClass.
            case XmlPullParser.END_DOCUMENT:
                layoutClass.setWebList(list);
                layoutClass.setHomeClass(homeClass);
            default:
                break;
            }
            // After nextText the parser sits on that element's end tag, so next moves beyond it
            // and such end tags never reach the END_TAG case.
            eventType = parser.next();
        }

        is.close();
        return layoutClass;
    }
    
    /**
     * Parses the text before the first % and divides it by 100: 25% gives 0.25 and 12.5% gives
     * 0.125.
     */
    private double parsePercentString(String percentString) {
    	return Double.parseDouble(percentString.substring(0, percentString.indexOf("%"))) / 100;
    }
    
    /**
     * Posts to the main-looper handler. Messages on one looper are handled in order, so the
     * prepare message, posted before the thread starts, is handled before the end message.
     */
    private void sendMessage(int messageType) {
        Message msg = handler.obtainMessage(messageType);
        handler.sendMessage(msg);
    }

    /**
     * Bound to the main looper, so dialog work and the callback run on the UI thread whichever
     * worker thread posted the message.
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
                callback.layoutParseCallback(layoutClass);
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * Looks up fileName in three places, in order: the SD-card directory, the configured assets
     * path, then the app's files directory. If the SD-card file is missing and the asset opens,
     * the asset is parsed, and the second block is skipped because file still points at the
     * missing SD-card path. If the asset cannot be opened, file is switched to the files directory
     * and parsed there when it exists.
     */
    public void parseXmlFile(final String fileName) {
        sendMessage(MSG_PREPARE_PARSE);
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(DATA_DIR_SDCARD + "/" + fileName);
                if (!file.exists()) {
                    InputStream is = null;
                    try {
                        String assetFilePath = JQFrameworkConfig.getInst().getConfigValue("assetsfilePath") + "/" + 
                                fileName;
                        is = context.getAssets().open(assetFilePath);
                    } catch (IOException e) {
                        // 不在assets中时，改查应用的files目录
                        file = new File(JQApplication.getInst().getFilesDir().getAbsoluteFile() + "/" + fileName);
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
                        } finally{
                            try {
                                if(is!=null){
                                    is.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                           
                        }
                    }
                }

                if (file.exists()) {
                	InputStream fileStream=null;
                    try {
                        fileStream = new FileInputStream(file);
                        layoutClass = parse(fileStream);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally{
                        try {
                            if(fileStream!=null){
                            	fileStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Sent whether or not a file was found or parsed, so the dialog always closes and
                // the callback always fires.
                sendMessage(MSG_END_PARSER);
            }
        }).start();
    }

    /**
     * Downloads the text as UTF-8 with HttpTextDownloader and parses it from memory on the same
     * worker thread.
     */
    public void parseXmlNet(final String reqUrl) {
        sendMessage(MSG_PREPARE_PARSE);
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = HttpTextDownloader.readText(reqUrl, "UTF-8");
                try {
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
     * Parses the given XML text from memory on a worker thread, with the same dialog and callback
     * sequence as the other entry points.
     */
    public void parseXmlString(final String xmlString) {
        sendMessage(MSG_PREPARE_PARSE);
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    layoutClass = parse(new ByteArrayInputStream(xmlString.getBytes()));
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
     * Creates a new parser on each call and dispatches by type ignoring case; a type matching none
     * of the three starts nothing, so no dialog is shown and no callback is made.
     */
    public static void parserLayoutSource(Context context, LayoutSourceClass layoutSource) {
        LayoutParser4SEC parser = new LayoutParser4SEC(context);
        
        Log.d("LayoutSource.type", layoutSource.getType());
        
        if(layoutSource.getType().equalsIgnoreCase(TYPE_FILE)){
            parser.parseXmlFile(layoutSource.getText());
        }
        if(layoutSource.getType().equalsIgnoreCase(TYPE_NET)){
            parser.parseXmlNet(layoutSource.getText());
        }
        if(layoutSource.getType().equalsIgnoreCase(TYPE_STRING)){
            parser.parseXmlString(layoutSource.getText());
        }
    }
}
