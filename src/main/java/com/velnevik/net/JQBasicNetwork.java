package com.velnevik.net;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Context-free counterpart of JQBasicNetworkExt: same headers, cookie and body format, but each
 * instance owns a DefaultHttpClient built with its own timeouts. One request at a time per
 * instance; the cookie carries over between its calls.
 */
public class JQBasicNetwork {

    public static int       CONNECT_TIMEOUT = 6000;
    public static int       READ_DATA_TIMEOUT = 60000;
    private static final String PARAM_PREFIX = "xmas-json=";
    private DefaultHttpClient httpClient;
    private volatile HttpRequestBase httpRequest;
    /** "get" sends the parameter in the query string; any other method posts it. */
    public String method = "post";
    private String xmasSessionId = null;
    private String cookie;//用于保存cookie值，用于后续的请求验证。

    public JQBasicNetwork() {
        this(CONNECT_TIMEOUT, READ_DATA_TIMEOUT);
    }

    /**
     * @param connectTimeout 链接超时时间(毫秒)
     * @param readDataTimeout 数据读取超时时间(毫秒)
     */
    public JQBasicNetwork(int connectTimeout, int readDataTimeout) {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, readDataTimeout);
        httpClient = new DefaultHttpClient(httpParams);
    }

    /**
     * Joins the pairs as "a=1&b=2" (not encoded here) and posts them like the String overload.
     */
    public HttpResponse getResponse(String requestUrl, List<NameValuePair> nameValuePairs) throws UnsupportedEncodingException, ClientProtocolException, IOException {
        StringBuilder parameters = new StringBuilder();
        for (NameValuePair nameValuePair : nameValuePairs) {
            if (parameters.length() > 0) {
                parameters.append('&');
            }
            parameters.append(nameValuePair.getName()).append('=').append(nameValuePair.getValue());
        }
        return getResponse(requestUrl, parameters.toString(), null);
    }

    /**
     * POST body, or GET query: "xmas-json=" + URL-encoded JSON (UTF-8). A valid JSON value is
     * re-serialised compactly, anything else is sent as given. A null parameter sends none.
     * @param requestUrl 请求URL
     * @param parameter 参数，格式：xmas-json={"name":"value"}
     * @param charSet 实体编码，为空则为UTF-8
     */
    public HttpResponse getResponse(String requestUrl, String parameter, String charSet) throws UnsupportedEncodingException, ClientProtocolException, IOException {
        httpRequest = "get".equalsIgnoreCase(method) ? new HttpGet(requestUrl) : new HttpPost(requestUrl);
        Log.d("BasicNetwork.requestUrl", requestUrl);

        if (parameter != null) {
            String value = parameter.startsWith(PARAM_PREFIX) ? parameter.substring(PARAM_PREFIX.length()) : parameter;
            try {
                value = new JSONObject(value).toString();
            } catch (Exception e) {
                Log.w("BasicNetwork.parameter", "not a JSON object, sent as is");
            }
            Log.d("BasicNetwork.parameter", value);
            String encode = (charSet != null && !charSet.equals("")) ? charSet : "UTF-8";
            String body = PARAM_PREFIX + URLEncoder.encode(value, "UTF-8");
            if (httpRequest instanceof HttpPost) {
                ((HttpPost) httpRequest).setEntity(new StringEntity(body, encode));
            } else {
                httpRequest.setURI(URI.create(requestUrl + (requestUrl.contains("?") ? "&" : "?") + body));
            }
        }

        // 设置cookie
        if (cookie != null && !cookie.equals("")) {
            httpRequest.setHeader("Cookie", cookie);
        }
        if (xmasSessionId != null && !xmasSessionId.equals("")) {
            httpRequest.setHeader("xmas-session", xmasSessionId);
        }

        HttpResponse response = httpClient.execute(httpRequest);
        // Captured once, from the first response that left cookies in the store:
        // "JSESSIONID=a; k=v".
        List<Cookie> cookies = httpClient.getCookieStore().getCookies();
        if (cookie == null && cookies.size() > 0) {// 说明需要添加cookie
            StringBuilder sb = new StringBuilder();
            for (Cookie c : cookies) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(c.getName()).append('=').append(c.getValue());
            }
            cookie = sb.toString();
            Log.d("BasicNetwork.cookie", "cookie saved");
        }
        return response;
    }

    public void setXMasSessionId(String xmasSessionId) {
        this.xmasSessionId = xmasSessionId;
    }

    /**
     * Aborts the latest request; safe to call from another thread.
     */
    public void cancelRequest() {
        HttpRequestBase request = httpRequest;
        if (request != null) {
            request.abort();
        }
    }
}
