/*
 * Variant of JQHttpDownloader that fetches the download through JQBasicNetwork, optionally sending
 * an X-MAS session id and POST parameters. It reuses the parent's file creation, progress dialog
 * and handler messages. setSession and setPostEncoding set fields that the overriding
 * getInputStreamFromUrl reads on the worker thread. The four-argument downloadFile stores the POST
 * parameters and then delegates to the inherited version.
 */
package com.velnevik.lightapp.update;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.velnevik.net.HttpConnectionUtils;
import com.velnevik.net.JQBasicNetwork;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * 带X_MAS_SESSIONID方式的文件下载类
 * 
 *
 */
public class JQXMasDownloader extends JQHttpDownloader {
    
    private static final String TAG = "JQXMasDownloader";
    
    /** sessionId */
    private String mSessionId;
    /** post编码 */
    private String postEnc;
    /** post参数 */
    private String postParam;

    /**
     * 构造函数，初始化上下文对象
     * @param ctx
     *            上下文对象
     */
    public JQXMasDownloader(Context ctx) {
        super(ctx);
    }
    
    public void setSession (String sessionId) {
        this.mSessionId = sessionId;
    }
    
    protected InputStream getInputStreamFromUrl(String urlStr) throws MalformedURLException, IOException {
        urlStr = HttpConnectionUtils.encodeFileName(urlStr);
        Log.i("HttpDownloader", "urlStr-->" + urlStr);
        JQBasicNetwork network = new JQBasicNetwork(60000, 180000);
        // A null or empty session id sends the request without one.
        if (!TextUtils.isEmpty(mSessionId)) {
            network.setXMasSessionId(mSessionId);
        }
        HttpResponse response = network.getResponse(urlStr, postParam, postEnc);
        InputStream is = null;
        if (response != null) {
            int statusCode = response.getStatusLine().getStatusCode();
            // Only 200 and 206 yield a stream. For a null response or any other status, null is
            // returned without START_DOWNLOAD, and the copy in write2SDFromInput then fails and
            // posts DOWNLOAD_ERROR.
            if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
                HttpEntity entity = response.getEntity();
                is = entity.getContent();
                fileTotalSize = (int)entity.getContentLength();
                sendMessage(START_DOWNLOAD);
            }
        }
        return is;
    }
    
    /**
     * 设置post编码。
     * @param str post编码
     */
    public void setPostEncoding(String str) {
        postEnc = str;
    }
    
    /**
     * 下载文件
     * @param urlStr
     * 下载URL
     * @param postParam
     * post参数
     * @param fullFilePath
     * 完整文件路径
     * @param isOpen
     * 是否打开文件
     */
    public void downloadFile(String urlStr, String postParam, String fullFilePath, boolean isOpen) {
        // postParam must be stored before delegating, because the worker thread reads it inside
        // getInputStreamFromUrl.
        this.postParam = postParam;
        downloadFile(urlStr, fullFilePath, isOpen);
    }
   

}
