package com.velnevik.net;

import android.content.Context;

import com.velnevik.baseclass.net.ext.HttpsClientUtil;

import org.apache.http.client.HttpClient;

/**
 * HttpClient factory for the download code.
 */
public class HttpClientUtils {

    /**
     * Builds a new client on every call (proxy, timeouts and certificate as in HttpsClientUtil),
     * so the caller may shut its connection manager down when done.
     * @throws RuntimeException when there is no network
     */
    public static HttpClient buildHttpClient(Context context) {
        return HttpsClientUtil.getHttpsClientAddSSL(context);
    }
}
