/*
 * Builds one text block from a page's list of JavaScript and CSS sources and hands it, with the
 * target WebView, to the context, which must implement WebSourceParseCallback. parse shows a
 * progress dialog via the main-thread handler, joins the sources on a worker thread in list order,
 * stores the result in webContent and posts MSG_END_PARSE. The handler then closes the dialog and
 * calls the callback. File sources are read by parseSourceFile and wrapped in script or style tags
 * by extension; network sources are appended exactly as downloaded.
 */
package com.velnevik.lightapp.parsers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.velnevik.common.JQDeviceInformation;
import com.velnevik.common.JQFrameworkConfig;
import com.velnevik.lightapp.FilePath;
import com.velnevik.lightapp.R;
import com.velnevik.lightapp.common.HttpTextDownloader;
import com.velnevik.lightapp.model.WebSourceClass;
import com.velnevik.lightapp.parsers.callback.WebSourceParseCallback;
import com.velnevik.ui.JQCustomDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * WebSource解析器。
 */
@SuppressLint("HandlerLeak")
public class WebSourceParser {
    private static final String TYPE_FILE = "file";
    private static final String TYPE_NET = "net";
    private static final int MSG_PREPARE_PARSE = 1;
    private static final int MSG_END_PARSE = 2;

    /**
     * First directory parseSourceFile searches, built once when the class is loaded.
     */
    private static final String DATA_DIR_SDCARD = 
            JQDeviceInformation.getSDCardPath() + JQFrameworkConfig.getInst().getConfigValue("tempfilePath");

    private Context context;
    private WebSourceParseCallback callback;
    /**
     * Written by the worker thread before MSG_END_PARSE is posted and read by the handler once
     * that message is handled.
     */
    private String webContent;
    private WebView webView;

    public WebSourceParser(Context context, WebView webView) {
        this.context = context;
        callback = (WebSourceParseCallback)context;
        this.webView=webView;
    }
    
    /**
     * Creates a parser bound to this WebView and starts loading the sources in the background.
     */
    public static void parseWebSource(Context context, WebView webView, List<WebSourceClass> webSourceClassList){
        WebSourceParser parser = new WebSourceParser(context, webView);
        parser.parse(webSourceClassList);
    }

    /**
     * Messages are handled in order on the main looper, so the dialog is shown before it is
     * cancelled.
     */
    private void sendMessage(int messageType) {
        Message msg = handler.obtainMessage(messageType);
        handler.sendMessage(msg);
    }
        
    /**
     * Bound to the main looper, so the dialog and callback run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_PREPARE_PARSE:
                JQCustomDialog.getInst().showProgressDialog(context, 
                        context.getResources().getString(R.string.dialog_msg_parsing_websource));
                break;
            case MSG_END_PARSE:
                JQCustomDialog.getInst().cancelProgressDialog();
                callback.webSourceParseCallback(webView,webContent);
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The list is iterated on the worker thread after this method returns.
     */
    public void parse(final List<WebSourceClass> webSourceList) {
        sendMessage(MSG_PREPARE_PARSE);
        
        new Thread(new Runnable() {
            @Override
            public void run(){
                StringBuffer buffer=new StringBuffer();//意义在于 js 和css 的文件转换成一个字符串
                for(WebSourceClass webSourceClass:webSourceList){
                    // A source without a type matches neither and is skipped.
                    if(TYPE_FILE.equalsIgnoreCase(webSourceClass.getType())){
                        buffer.append(parseSourceFile(webSourceClass.getText()));//读取相应的文件赋值
                    }
                    if(TYPE_NET.equalsIgnoreCase(webSourceClass.getType())){
                        buffer.append(HttpTextDownloader.readText(webSourceClass.getText(), "UTF-8"));//读取相应的网络赋值
                    }
                }
                // Set only after every source has been appended, and before the end message is
                // posted.
                webContent=buffer.toString();
                sendMessage(MSG_END_PARSE);
            }
        }).start();
    }

    /**
     * 依赖于{@link FilePath#path}和{@link #DATA_DIR_SDCARD}，会从它们两个路径查找文件。
     * 
     * @return 返回读到的内容，如果都没有读取到内容，则返回空字符串。
     */
    public static StringBuffer parseSourceFile(String fileName) {
        // The SD-card copy takes precedence; FilePath.path is tried only when that copy does not
        // exist.
        String filePath = DATA_DIR_SDCARD + "/" + fileName;//读sd卡中的数据

        StringBuffer content = new StringBuffer();

        File file = new File(filePath);
        if (!file.exists()) {
            file = new File(FilePath.path + "/" + fileName);//如果SD卡内没有该文件，就读FilePath.path下的文件
        }
        if (file.exists()) {
            InputStream is = null;
            try {
                is = new FileInputStream(file);
                // Decoded as a stream, so a character split between two reads stays whole.
                InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                // Reads up to 1024 characters at a time until read returns -1.
                char[] cs = new char[1024];
                int len = -1;
                
                //添加script/ style标签
                if(fileName.endsWith(".js")){
                    // A .js name gets a script wrapper and a .css name a style wrapper, so the
                    // text can be placed straight into HTML; other names are appended without
                    // tags. For main.css the result is an opening style tag, a newline, the file
                    // text and a closing style tag.
                    content.append("<script>");
                    content.append("\n");
                } else if(fileName.endsWith(".css")) {
                    content.append("<style type=\"text/css\">");
                    content.append("\n");
                }
                while ((len = reader.read(cs)) != -1) {
                    content.append(cs, 0, len);
                }
                if(fileName.endsWith(".js")){
                    content.append("</script>");
                } else if(fileName.endsWith(".css")) {
                    content.append("</style>");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if(is!=null){
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Empty when neither path holds the file; after a read error, whatever had been appended
        // before it is returned.
        return content;
    }
}
