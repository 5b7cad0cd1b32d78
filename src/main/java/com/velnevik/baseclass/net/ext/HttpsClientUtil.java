/*
 * Builds and caches one Apache HttpClient for the app's network layer. getHttpsClientAddSSL
 * creates a thread-safe client that can trust a certificate named in the framework config, routes
 * through the mobile APN proxy when Wi-Fi is off, sets timeouts and installs a retry policy.
 * getHttpsClientExt hands out a single cached client built that way until cleanHttpClient drops it
 * or a context from another package is passed. The build throws when no network is connected, so
 * callers fail when the client is created rather than at request time.
 */
package com.velnevik.baseclass.net.ext;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.velnevik.common.JQFrameworkConfig;
import com.velnevik.util.DeviceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpHost;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class HttpsClientUtil {
	/**
	 * Shared by every caller of getHttpsClientExt; it is cached together with mContext and cleared
	 * with it by cleanHttpClient.
	 */
	private static HttpClient mHttpClient = null;// 将http连接设置为单例模式
    private static Context mContext = null;// 将http连接设置为单例模式
    private static void stuffHttpRequestRetryHandler(DefaultHttpClient httpClient) {
        // Create a custom retry handler
        HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
            public boolean retryRequest(IOException exception,int executionCount,HttpContext context) {
                boolean retry = false;
                // executionCount counts the attempts made so far, so from the third attempt on
                // nothing is retried. Below that, only a dropped response
                // (NoHttpResponseException) is retried; every other IOException, including an SSL
                // handshake failure, ends with false.
                if (executionCount >= 3) {
                    // 如果超过最大重试次数, 那么就不要继续了
                    return false;
                }
                if (exception instanceof NoHttpResponseException) {
                    // 如果服务器丢掉了连接, 那么就重试
                    return true;
                }
                if (exception instanceof SSLHandshakeException) {
                    // 不要重试SSL握手异常
                    return false;
                }
                return retry;
            }
        };
        httpClient.setHttpRequestRetryHandler(retryHandler);
    }
    
    public static HttpClient getHttpsClientExt(Context context) {
        // The client is rebuilt only when a cached field is null or the package names differ.
        // Otherwise the same client is reused, with its cookie store, proxy and timeout settings.
        if(mContext==null || mHttpClient==null || !context.getApplicationContext().getPackageName().equals(mContext.getApplicationContext().getPackageName())){// 当状态为NULL或包名不一致时才重新进行http请求连接
            mContext = context;
            mHttpClient = getHttpsClientAddSSL(context);
        }
        
        return mHttpClient;
    }
    
    public static void cleanHttpClient(){//清除缓存的http连接
        mHttpClient = null;
        mContext = null;
    }
    
	/**
	 * 创建线程安全的HttpClient
	 * @return
	 */
	public static DefaultHttpClient getThreadSafeClient() {
	    DefaultHttpClient client = new DefaultHttpClient();
	    ClientConnectionManager mgr = client.getConnectionManager();
	    HttpParams params = client.getParams();
	    // The first client exists only to lend its default params and scheme registry. The
	    // returned client shares both but uses a ThreadSafeClientConnManager, so several threads
	    // can run requests on it at once.
	    client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,mgr.getSchemeRegistry()), params);
	    return client;
	}
	
	/**
	 * http连接 默认连接超时时间为60秒
	 * @param context
	 * @return
	 */
    public static HttpClient getHttpsClientAddSSL(Context context) {
        Scheme scheme = null;

        try {
            KeyStore keyStore = null;
            JQFrameworkConfig frameworkConfig = JQFrameworkConfig.getInst();
            String certificateName=frameworkConfig.getConfigValue("certificateName");
            // With no certificateName configured, scheme stays null and the client keeps its
            // default https handling.
            if(certificateName != null && !certificateName.equals("")) {
            	
	            InputStream inputStream =context.getAssets().open(certificateName);//这里写的是证书的名字

	            CertificateFactory cerFactory = CertificateFactory.getInstance("X.509");
	            Certificate cer = cerFactory.generateCertificate(inputStream);
	            
	            // An empty in-memory key store from the provider named "BC" holds the one asset
	            // certificate as a trusted entry under the alias "trust". The socket factory is
	            // built on that store and used for https on port 443.
	            keyStore = KeyStore.getInstance("PKCS12", "BC");
	            keyStore.load(null, null);
	            keyStore.setCertificateEntry("trust", cer);
	            SSLSocketFactory sslSocketFactory = new SSLSocketFactory(keyStore);
	            scheme = new Scheme("https", sslSocketFactory, 443);
            }
        } catch (KeyManagementException e) {
            // Any failure in loading the certificate is printed and leaves scheme null, so the
            // client is still built, just without the custom certificate.
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        if (DeviceUtils.isNetworkConnected(context)) {
            // 判断是否wifi接入
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            DefaultHttpClient httpClient = getThreadSafeClient();

            // With Wi-Fi off, the preferred APN row is read from the telephony provider, and a
            // non-blank proxy column becomes the default proxy on port 80. A failed query leaves
            // cursor null and skips this step.
            if (!wifiManager.isWifiEnabled()) {
                // 如果是wap接入，是wifi接入不做处理
                Uri preferredApnUri = Uri
                        .parse("content://telephony/carriers/preferapn");
                // 查询当前使用接入点
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(preferredApnUri, null, null,
                                    null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        String host = cursor.getString(cursor.getColumnIndex("proxy"));// 获取wap代理

                        // 如果存在wap代理
                        if (host != null && host.trim().length() > 0) {
                            HttpHost httpHost = new HttpHost(host, 80);
                            httpClient.getParams().setParameter(
                                    ConnRoutePNames.DEFAULT_PROXY, httpHost);
                        }
                    }
                    cursor.close();
                }
            }

            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 60000);// 设置请求超时60秒
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);// 设置等待数据超时30秒

            // 增加ssl证书身份验证
            if (scheme != null) {
                // Registering under the name "https" replaces the registry's earlier https scheme,
                // so https calls through this client use the certificate-backed factory.
                httpClient.getConnectionManager().getSchemeRegistry().register(scheme);
            }
            
            stuffHttpRequestRetryHandler(httpClient);
            return httpClient;
        }

        // The exception propagates out of getHttpsClientExt and therefore out of the
        // JQBasicNetworkExt constructors.
        throw new RuntimeException("Network is not available!");
    }
}
