/*
 * Builds a WebView for the light-app screens from a WebClass, which supplies zoom, position, size
 * and visibility. JavaScript and window.open are turned on, alert and confirm are shown as themed
 * dialogs, and links stay inside the view. Page downloads go to JQXMasDownloaderExt with the
 * page's cookie. Each download is saved in a folder named after the filtered URL, under a file
 * name taken from Content-Disposition or the URL, and is skipped when the resolved path falls
 * outside that folder. The static helpers filter and isInsideFolder are used only by that download
 * listener.
 */
package com.velnevik.lightapp.creator;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.velnevik.baseclass.net.ext.download.JQXMasDownloaderExt;
import com.velnevik.baseclass.util.FileUtil;
import com.velnevik.lightapp.R;
import com.velnevik.lightapp.model.WebClass;

import java.io.File;
import java.io.IOException;

/**
 * <p>WebViewCreator.java</p>
 *
 * @description:WebView创建并初始化类
 */

public class WebViewCreator {
    /**
     * @Description:创建并初始化WebView
     * @param:Context context,
     * @param:final WebClass wc,WebView的布局及显示配置
     * @return:WebView 返回的webview对象
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public static WebView createNewWebView(final Context context, final WebClass wc) {
        //创建webview实例
        WebView webView = new WebView(context);
        //获取webview的设置参数
        WebSettings webSettings = webView.getSettings();
        //设置JavaScript可用
        webSettings.setJavaScriptEnabled(true);
        //设置在JS中可用window.open方法打开新窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //使用默认缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        //设置能支持js访问file文件
        webSettings.setAllowFileAccess(true);

        //设置支持缩放
        webSettings.setBuiltInZoomControls(wc.isZoom());

        // Clears the cache on every creation, including files on disk because the argument is
        // true, so a new view never starts from resources cached by an earlier one.
        webView.clearCache(true);

        //设置webview属性
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);

        //设置webViewClient与webChrome
        webView.setWebChromeClient(new CustomWebChromeClient(context));
        webView.setWebViewClient(new CustomWebViewClient());
        webView.requestFocus();

        //设置webview背景
        webView.setBackgroundColor(0); // 设置背景色
        webView.setBackgroundResource(R.drawable.second_bg);

        //使用软件绘制层
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            // HONEYCOMB_MR2 is API 13, so software rendering is set from API 14 up; older devices
            // keep the default layer.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
        }
        //获取webview布局信息
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams((int) wc.getWidth(),
                (int) wc.getHeight(), (int) wc.getX(), (int) wc.getY());

        // The int casts truncate the WebClass floats, e.g. a width of 320.9 becomes 320; the view
        // must be added to an AbsoluteLayout for x and y to take effect.
        webView.setLayoutParams(params);
        webView.setVisibility(wc.isVisible() == true ? View.VISIBLE : View.GONE);

        //设置支持下载
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The cookie the WebView holds for the download URL is handed to the downloader,
                // so the request carries the same session as the page.
                CookieManager cookieManager = CookieManager .getInstance();
                String cookie = cookieManager .getCookie(url);
                JQXMasDownloaderExt downloaderExt = new JQXMasDownloaderExt(context);
                downloaderExt.setCookie(cookie);
                //过滤掉文件名中特殊字符
                String fileNameRes = filter(url);
                //设置下载保存文件路径
                String folderName;
                //防止lgCode过长
                if(fileNameRes.length() > 200){
                    // Drops the first 80 characters and keeps at most the last 200, e.g. a
                    // 250-character name becomes a 170-character folder name and a
                    // 500-character one a 200-character name.
                    folderName = fileNameRes.substring(Math.max(80, fileNameRes.length() - 200));
                } else {
                    folderName = fileNameRes;
                }
                // The folder path ends with a separator, so appending the bare file name below
                // puts the file directly inside it.
                String targetFolder = FileUtil.getSaveFilePath(context)+ File.separator + folderName +File.separator;
                String targetFileName = null;
                if(!TextUtils.isEmpty(contentDisposition) && contentDisposition.contains("filename=\"")){
                    // Takes the text between filename=" and the next quote, e.g. attachment;
                    // filename="a.pdf" gives a.pdf. Without a quoted filename the URL's name is
                    // used.
                    targetFileName = contentDisposition.substring(contentDisposition.indexOf("filename=\"") + "filename=\"".length()).split("\"")[0];
                }else{
                    // Takes everything after the last slash, so a query string stays in the name,
                    // e.g. .../f.pdf?v=1 gives f.pdf?v=1.
                    targetFileName = url.substring(url.lastIndexOf("/") + 1);
                }
                // getName keeps only the last path component, e.g. ../x.pdf becomes x.pdf, so
                // neither header nor URL can add directories.
                targetFileName = new File(targetFileName).getName();
                String targetFilePath = targetFolder +targetFileName;
                // The download is silently dropped when the canonical path is not under the target
                // folder, or when it cannot be resolved.
                if (!isInsideFolder(targetFolder, targetFilePath)) {
                    return;
                }
                downloaderExt.downloadFile(url, "file", targetFilePath, true);
            }
        });
        return webView;
    }

    /**
     * 过滤掉字母、数字、括号和汉字以外的字符
     * @param fileName
     * @return
     */
    private static String filter(String fileName) {
        // Inside a character class the parentheses are literal, so letters, digits, CJK characters
        // in the range 4E00 to 9FA5, and ( and ) are kept; everything else, including slashes,
        // dots and colons, is removed.
        String regex="[^(a-zA-Z0-9\\u4e00-\\u9fa5)]";
        fileName = fileName.replaceAll(regex, "");
        return fileName;
    }

    private static boolean isInsideFolder(String folder, String filePath) {
        try {
            // The trailing separator stops a sibling such as /save/abc2/f from counting as inside
            // /save/abc.
            String base = new File(folder).getCanonicalPath() + File.separator;
            return new File(filePath).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // An IOException from canonicalisation counts as outside, so the caller skips the
            // download.
            return false;
        }
    }

    /**
     * WebChromeClient
     */
    static class CustomWebChromeClient extends WebChromeClient {
        /**
         * Context used only to theme the dialogs; it must be able to show a dialog, such as an
         * Activity.
         */
        private Context context;

        public CustomWebChromeClient(Context context) {
            this.context = context;
        }

        /**
         * Returning true tells the WebView the alert is handled, and the page waits until confirm
         * is called; the dialog is not cancelable, so its one button is the only way to release
         * it.
         */
        @Override
        public boolean onJsAlert(WebView webView, String url, String message, final JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogThemeExt)).setTitle("提示")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage(message)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            builder.setCancelable(false);
            builder.create();
            builder.show();
            return true;
        }
        /**
         * OK calls confirm, so window.confirm returns true in the page, and Cancel calls cancel,
         * so it returns false; with cancelable off, one of the two buttons must be pressed.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogThemeExt)).setTitle("提示")
                    .setIcon(android.R.drawable.ic_dialog_info).setMessage(message)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });
            builder.setCancelable(false);
            builder.create();
            builder.show();
            return true;
        }

    }

    /**
     * WebViewClient
     */
    static class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView follow the page's links and redirects itself.
            return false;
        }
    }

}
