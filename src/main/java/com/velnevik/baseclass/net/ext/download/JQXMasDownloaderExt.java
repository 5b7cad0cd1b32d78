/*
 * Fetches the download body with an Apache HttpClient from HttpsClientUtil. getInputStreamFromUrl
 * first POSTs with the cookie, an xmas-session header and the URL-encoded postParam; on a non-200
 * reply it discards that body and repeats the request as a GET carrying only the cookie. The
 * four-argument downloadFile stores postParam on the instance before handing off to the
 * three-argument downloadFile.
 */
package com.velnevik.baseclass.net.ext.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.velnevik.baseclass.net.ext.HttpsClientUtil;
import com.velnevik.net.HttpConnectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class JQXMasDownloaderExt extends JQHttpDownloader {

    /**
     * Sent as the xmas-session header on the POST only.
     */
    private String mSessionId;
    private String postParam = null;
    private Context mContext;
    /**
     * Always sent on the POST, even when empty; the GET sends it only when non-empty.
     */
    String cookie = "";
    private String postEnc;

    public JQXMasDownloaderExt(Context ctx) {
        super(ctx);
        mContext = ctx;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setSession(String sessionId) {
        mSessionId = sessionId;
    }

    @Override
    protected InputStream getInputStreamFromUrl(String urlStr) throws MalformedURLException, IOException {
        InputStream in = null;
        /* 根据传过来的FileName得到URL指定的fileName */
        urlStr = HttpConnectionUtils.encodeFileName(urlStr);

        Log.i("HttpDownloader", "urlStr-->" + urlStr);
        String urlEncodedParams = "";
        // The whole string is encoded, so a=1&b=2 is sent as the body a%3D1%26b%3D2; with no
        // postParam the POST has no body.
        if (!TextUtils.isEmpty(postParam)) {
            urlEncodedParams = URLEncoder.encode(postParam, "UTF-8");
            Log.d("访问参数.parameter", postParam);
            Log.d("BasicNetwork.urlEncodedParams", urlEncodedParams);
        }

        HttpClient client = HttpsClientUtil.getHttpsClientExt(mContext);
        HttpPost post = new HttpPost(urlStr);

        post.setHeader("Cookie", cookie);
        post.setHeader("xmas-session", mSessionId);

        if (!TextUtils.isEmpty(urlEncodedParams)) {
            post.setEntity(new StringEntity(urlEncodedParams, "utf-8"));
        }
        HttpResponse response = client.execute(post);
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            HttpEntity httpEntity = response.getEntity();
            if (null != httpEntity) {
                // Narrowed to int; HttpEntity reports -1 when the length is unknown.
                fileTotalSize = (int) httpEntity.getContentLength();
                in = httpEntity.getContent();
            }
        } else {
            // Consuming the rejected body releases the connection before the GET fallback, whose
            // IOException propagates to the caller.
            EntityUtils.consume(response.getEntity());
            in = getInputStreamUsingGetMethodFromUrl(urlStr);
        }
        // 开始下载
        sendMessage(START_DOWNLOAD);
        // Null when the entity is missing.
        return in;
    }

    /**
     * 用GET方式从URL得到inputStream
     */
    public InputStream getInputStreamUsingGetMethodFromUrl(String urlStr) throws MalformedURLException, IOException {
        InputStream in = null;
        Log.i("HttpDownloader", "urlStr-->" + urlStr);

        HttpClient client = HttpsClientUtil.getHttpsClientExt(mContext);
        HttpGet get = new HttpGet(urlStr);

        // The GET fallback carries no xmas-session header.
        if (!TextUtils.isEmpty(cookie)) {
            get.setHeader("Cookie", cookie);
        }

        HttpResponse response = client.execute(get);

        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            HttpEntity httpEntity = response.getEntity();
            if (null != httpEntity) {
                fileTotalSize = (int) httpEntity.getContentLength();
                in = httpEntity.getContent();
            }
        } else {
            EntityUtils.consume(response.getEntity());
            Log.d("JQXMasDownloader apk", "访问网络出错了！！！");
            // A non-200 GET becomes an IOException such as HTTP 404 rather than a null stream.
            throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
        }

        return in;
    }

    public void setPostEncoding(String postEncoding) {
        postEnc = postEncoding;
    }

    /**
     * postParam stays on the instance, so later three-argument calls on this object still POST it.
     */
    public void downloadFile(String urlStr, String postParam, String fullFilePath, boolean isOpen) {
        this.postParam = postParam;
        downloadFile(urlStr, fullFilePath, isOpen);
    }
}
