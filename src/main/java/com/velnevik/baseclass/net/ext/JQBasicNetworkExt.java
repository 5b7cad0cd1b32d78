/*
 * Sends form-style requests through the shared client from HttpsClientUtil. Each instance keeps
 * its own timeouts, its last request and response, a session header value and a cookie string
 * captured from the client's cookie store. The string getResponse turns its parameter into one
 * URL-encoded xmas-json field and sends it as a POST body or GET query, as httpRequestMethodType
 * decides. The list overload builds that parameter string first, and the header-array overload
 * encodes only the part after the first '='. getUploadResponse sends files and the parameter as
 * multipart parts, and the cancel methods abort whichever request was created last.
 */
package com.velnevik.baseclass.net.ext;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JQBasicNetworkExt {
  
    public static final int                  HTTP_REQUEST_METHOD_TYPE_POST        = 0x00;
    public static final int                  HTTP_REQUEST_METHOD_TYPE_GET         = 0x01;
    public static final String              CONTENT_TYPE                         = "Content-Type";
    public static final String              CONTENT_ENCODING                     =  "Content-Encoding"; 
    public static final String              CHARSET_PARAM               		= "; charset=";

    public static int       CONNECT_TIMEOUT = 6000;
    public static int       READ_DATA_TIMEOUT = 60000;
    /**
     * Obtained from HttpsClientUtil in the constructor, so all instances share the cached client
     * and its cookie store; building an instance throws when no network is connected.
     */
    protected HttpClient    httpClient;
    /**
     * Overwritten by every request method, so the cancel methods and finalize can only reach the
     * most recent request.
     */
    protected HttpRequestBase       httpRequest;
    protected HttpEntity  httpEntity;
    protected HttpResponse  response;
    /** This instance's timeouts, set on each of its requests over those of the shared client. */
    private HttpParams      httpParams;
    private String xmasSessionId=null;
    /**
     * Filled once, from the first response after which the client's cookie store holds any cookie.
     * It is then sent as a Cookie header on later requests from this instance. Later changes in
     * the store are not copied, because the capture runs only while this field is null.
     */
    private String cookie;//用于保存cookie值，用于后续的请求验证。
    /**
     * Public and read on each call: POST (0) puts the parameter in the body, and any other value
     * sends a GET.
     */
    public int                               httpRequestMethodType                = HTTP_REQUEST_METHOD_TYPE_POST;
    private Context mContext;
	/** HTTP状态行的默认协议版本 */
	public static final String DEFAULT_PROTOCOL_CHARSET = "US-ASCII";
    
	/** 响应报文的默认编码 */
	public static final String DEFAULT_CONTENT_CHARSET = "ISO-8859-1";
	
	/** US-ASCII样式 */
	public static final String US_ASCII = "US-ASCII";
	
	/** ISO-8859-1样式 */
	public static final String ISO_8859_1 = "ISO-8859-1";
	
	/** UTF-8样式 */
	public static final String UTF_8 = "UTF-8";
	
	/** UTF-16样式 */
	public static final String UTF_16 = "UTF-16";
	
	/** ASCII样式 */
	public static final String ASCII = "ASCII";
	
	/** 默认的HTTP请求报文类型 */
	public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
	
	/** 请求字段 - User-Agent */
	public static final String USER_AGENT = "User-Agent";
	
	/** 请求字段 - 目标主机 */
	public final static String TARGET_HOST = "Host";
	
	/** 请求字段 - Content-Length */
	public final static String CONTENT_LEN = "Content-Length";
	
	/** 请求字段 - Server */
	public final static String SERVER_HEADER = "Server";
	
	/** 请求字段 - Date */
	public final static String DATE_HEADER = "Date";
	
	/** 空格 */
	public static final int SP = 32;
	
	/** 回车 */
	public static final int CR = 13;
	
	/** 换行 */
	public static final int LF = 10;
	
	/** 水平制表符 */
	public static final int HT = 9;
	
	/** 连接管理字段 */
	public static final String CONN_DIRECTIVE = "Connection";
	
	/** 指明连接状态是关闭连接 */
	public static final String CONN_CLOSE = "Close";
	
	/** 指明连接状态是保持连接 */
	public static final String CONN_KEEP_ALIVE = "Keep-Alive";
	
	/** HTTP请求过程中的纯文本数据类型 */
	public static final String PLAIN_TEXT_TYPE = "text/plain";
	
	/** HTTP请求过程中的数据类型(二进制) */
	public static final String OCTET_STREAM_TYPE = "application/octet-stream";
	
	/** HTTP 1.1的传输编码字段 */
	public static final String TRANSFER_ENCODING = "Transfer-Encoding";
	
	/** 指明编码是分块编码 */
	public static final String CHUNK_CODING = "chunked";
	
	/** 指明编码是实际的实体长度 */
	public static final String IDENTITY_CODING = "identity";
	
	/** 用于探测从客户端到服务器之间是否可传送 */
	public static final String EXPECT_DIRECTIVE = "Expect";

	/** Expect字段的值 */
	public static final String EXPECT_CONTINUE = "100-continue";

    /**
     * @param connectTimeout 链接超时时间
     * @param readDataTimeout 数据读取超时时间
     * @param context 上下文对象
     */
    public JQBasicNetworkExt(int connectTimeout, int readDataTimeout, Context context) {
        
        httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, readDataTimeout);
        httpClient = HttpsClientUtil.getHttpsClientExt(context);
    }
    
    /**
     * @param context 上下文对象
     */
    public JQBasicNetworkExt(Context context) {
        // Uses the current values of the public static CONNECT_TIMEOUT and READ_DATA_TIMEOUT,
        // which are 6000 ms and 60000 ms unless changed.
        this(CONNECT_TIMEOUT, READ_DATA_TIMEOUT, context);
    }

    /**
     * @param requestUrl
     * @param nameValuePairs
     * @return
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    public HttpResponse getResponse(String requestUrl, List<NameValuePair> nameValuePairs) throws UnsupportedEncodingException,ClientProtocolException, IOException{
    	return getResponse(requestUrl, nameValuePairs, null);
    }

    /**
     * @param requestUrl
     * @param nameValuePairs
     * @param charSet 为空则为UTF-8
     * @return
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    public HttpResponse getResponse(String requestUrl, List<NameValuePair> nameValuePairs,String charSet) throws UnsupportedEncodingException,ClientProtocolException, IOException{
        String parameters="";
        // Names and values are joined without encoding. For example [a=1, b=2] gives "a=1&b=2&",
        // and the trailing '&' is cut to leave "a=1&b=2". An empty list stays "", and a null list
        // throws NullPointerException.
        for (NameValuePair nameValuePair : nameValuePairs) {
        	parameters+=nameValuePair.getName()+"="+nameValuePair.getValue()+"&";
		}
        
        if(!parameters.equals("")){
        	parameters = parameters.substring(0,parameters.lastIndexOf("&"));
        }
          return getResponse(requestUrl, parameters, charSet);
    }
    

    /**
     * charSet只控制发送内容的编码，为空则为UTF-8。
     * @param requestUrl 请求URL
     * @param parameter 参数，格式：xmas-json={"name":"value"}
     * @param charSet
     * @return HttpResponse
     * @throws IOException 
     */
    public HttpResponse getResponse(
    		String requestUrl, 
    		String parameter,
    		String charSet
    		) throws IllegalArgumentException,IOException
    		{
    	String newParameter = parameter;
    	try {
    		// replaceAll drops every "xmas-json=" occurrence, and the rest is re-serialised as
    		// compact JSON. If it is not a JSON object, such as the "a=1&b=2" from the list
    		// overload, the exception is printed and the original string is used unchanged, prefix
    		// included.
    		JSONObject json = new JSONObject(parameter.replaceAll("xmas-json=", ""));
			newParameter = json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
        // Example: {"name":"value"} becomes xmas-json=%7B%22name%22%3A%22value%22%7D. The field
        // name is never encoded, and the value is always encoded as UTF-8 whatever charSet says.
        String encodedParameter="xmas-json="+URLEncoder.encode(newParameter,"UTF-8");
        Log.d("BasicNetwork.requestUrl", requestUrl);
        
        Log.d("BasicNetwork.parameter", newParameter);
        
        if (httpRequestMethodType == HTTP_REQUEST_METHOD_TYPE_POST) {
            httpRequest = new HttpPost(requestUrl);
        }
        else {
            // Appends with '&' when the URL already has a query and with '?' otherwise.
            httpRequest = new HttpGet(requestUrl + (requestUrl.contains("?") ? "&" : "?") + encodedParameter);
        }
        httpRequest.setParams(httpParams);

        String encode = "UTF-8";
        if(charSet!=null && !charSet.equals("")){
            encode = charSet;
        }
        
        // 设置cookie
        if(cookie != null && !cookie.equals("")){
        	httpRequest.setHeader("Cookie",cookie);
        }
        if(xmasSessionId != null && !xmasSessionId.equals("")){
        	httpRequest.setHeader("xmas-session", xmasSessionId);
        }
        // charSet (UTF-8 when null or empty) decides how the already URL-encoded text is turned
        // into bytes for the POST body.
        httpEntity = new StringEntity(encodedParameter, encode);
    	
        // Only a POST carries the entity; a GET carries the parameter in its query.
        if (httpRequest instanceof HttpPost) {
            HttpPost post = (HttpPost)httpRequest;
            post.setEntity(httpEntity);
        }
        
        response = httpClient.execute(httpRequest);
        // The cast holds because HttpsClientUtil builds a DefaultHttpClient.
        CookieStore cookieStore = ((AbstractHttpClient)httpClient).getCookieStore();
        List<Cookie> cookies= cookieStore.getCookies();
        if(cookie == null && cookies.size() > 0){// 说明需要添加cookie
        	cookie = "";
        	for (Cookie storedCookie : cookies) {
        		// Example: cookies a=1 and b=2 build "a=1; b=2; ", and cutting at the last ';'
        		// leaves "a=1; b=2".
        		cookie += storedCookie.getName()+"="+storedCookie.getValue()+"; ";
			}
        	if(!cookie.equals("")){
        		cookie = cookie.substring(0, cookie.lastIndexOf(";"));
        	}
            Log.d("BasicNetwork.cookie", "cookie saved");
        }
        return response;
    }
    
    /**
     * 上传文件方法
     * @param requestUrl 请求URL
     * @param parameter 参数内容
     * @param localPicture 本地文件路径
     * @param pictureContentType
     * @param charSet 为空则使用默认编码
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    public HttpResponse getUploadResponse(String requestUrl,
    		String parameter,
    		String[] localPicture,
    		String pictureContentType,
    		String charSet) throws ClientProtocolException, IOException
    {
    	httpRequest = new HttpPost(requestUrl);
    	httpRequest.setParams(httpParams);
    	// 设置cookie
    	if(cookie != null && !cookie.equals("")){
    		httpRequest.setHeader("Cookie",cookie);
    	}
    	if(xmasSessionId != null && !xmasSessionId.equals("")){
    		httpRequest.setHeader("xmas-session", xmasSessionId);
    	}
    	MultipartEntity multipartEntity = new MultipartEntity();
    	
    	// Each path becomes its own part, and all share the name "upFile". A non-empty charSet is
    	// passed to every file part and to the text part.
    	for (int i=0;i<localPicture.length;i++) {
    		if((charSet==null) || (charSet.equals(""))){
    			multipartEntity.addPart("upFile", new FileBody(new File(localPicture[i]),pictureContentType));
    		}else{
    			multipartEntity.addPart("upFile", new FileBody(new File(localPicture[i]),pictureContentType,charSet));
    		}		
		}
    	// Here the whole parameter, including any "xmas-json=" text, is URL-encoded in UTF-8 and
    	// sent as the value of a part named "xmas-json". With no charSet, the StringBody uses the
    	// library's default charset.
    	parameter = URLEncoder.encode(parameter, "UTF-8");
    	if((charSet==null) || (charSet.equals(""))){
        	StringBody sb = new StringBody(parameter);
        	multipartEntity.addPart("xmas-json",sb);
    	}else{
        	StringBody sb = new StringBody(parameter,Charset.forName(charSet));
        	multipartEntity.addPart("xmas-json",sb);
    	}
    	
    	
    	if (httpRequest instanceof HttpPost) {
    		((HttpPost)httpRequest).setEntity(multipartEntity);
    	}
    	response = httpClient.execute(httpRequest);
    	// Cookie capture follows the same once-only rule as the string getResponse.
    	CookieStore cookieStore = ((AbstractHttpClient)httpClient).getCookieStore();
        List<Cookie> cookies= cookieStore.getCookies();
        if(cookie == null && cookies.size() > 0){// 说明需要添加cookie
        	cookie = "";
        	for (Cookie storedCookie : cookies) {
        		cookie += storedCookie.getName()+"="+storedCookie.getValue()+"; ";
			}
        	if(!cookie.equals("")){
        		cookie = cookie.substring(0, cookie.lastIndexOf(";"));
        	}
            Log.d("BasicNetwork.cookie", "cookie saved");
        }
    	return response;
    }
    
    public void setXMasSessionId(String xmasSessionId){
    	this.xmasSessionId = xmasSessionId;
    }
    
    public String getXMasSessionId(){
    	return this.xmasSessionId;
    }
    
    public void cancelHttpPost(){
        // Acts on the latest request held in httpRequest and does nothing before the first
        // request; cancelHttpPost does the same.
        if(httpRequest != null){
            httpRequest.abort();
        }
    }
    
    public void cancelRequest(){
        if(httpRequest != null){
            httpRequest.abort();
        }
    }
    @Override
    protected void finalize()throws Throwable {
        super.finalize();
        // Aborts a request still pending when the instance is collected.
        cancelRequest();
    }
    
    /**
     * 
     * @param requestUrl
     * @param parameter
     * @param charSet
     * @param jsonArray 请求头列表，每项包含key和value
     * @return
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    public HttpResponse getResponse(
            String requestUrl,
            String parameter,
            String charSet,
            JSONArray jsonArray) throws UnsupportedEncodingException, ClientProtocolException, IOException, IllegalArgumentException
    {

        //提交内容格式为：xmas-json={"key":value,"key2":value2}，应使urlencode编码
        //参数前半段(xmas-json=)不能编码，后半段({"key":value,"key2":value2})务必须使用urlencode编码
        String newParameter=parameter.substring(0, parameter.indexOf("=")+1)
                            +URLEncoder.encode(parameter.substring(parameter.indexOf("=")+1),"UTF-8");

        // newParameter keeps everything up to the first '=' as is and encodes the rest. For
        // example xmas-json={"k":1} gives xmas-json=%7B%22k%22%3A1%7D, and a string with no '=' is
        // encoded whole. A GET here uses the bare URL, and since only a POST gets the entity, it
        // carries no parameter.
        if (httpRequestMethodType == HTTP_REQUEST_METHOD_TYPE_POST) {
            httpRequest = new HttpPost(requestUrl);
        }
        else {
            httpRequest = new HttpGet(requestUrl);
        }
        httpRequest.setParams(httpParams);

        String encode = "UTF-8";
        if(charSet!=null && !charSet.equals("")){
            encode = charSet;
        }
        
        if(jsonArray!=null && jsonArray.length()>0){
        	// Each item needs string fields "key" and "value". A missing field throws
        	// JSONException, which is printed and skips only that item. setHeader replaces an
        	// earlier header with the same name.
        	for (int i = 0; i < jsonArray.length(); i++) {
        		try {
        			JSONObject jsonObject = jsonArray.getJSONObject(i);
        			if(jsonObject!=null && jsonObject.getString("key")!=null && jsonObject.getString("value")!=null){
        				httpRequest.setHeader(jsonObject.getString("key"), jsonObject.getString("value"));
        			}
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        }
        
        // A null charSet leaves the library's default charset, while an empty one falls back to
        // the UTF-8 chosen above.
        if(charSet==null){
        	httpEntity = new StringEntity(newParameter);
        }else{
        	httpEntity = new StringEntity(newParameter,encode);
        }

        if (httpRequest instanceof HttpPost) {
            HttpPost post = (HttpPost)httpRequest;
            post.setEntity(httpEntity);
        }
        
        response = httpClient.execute(httpRequest);
        
        CookieStore cookieStore = ((AbstractHttpClient)httpClient).getCookieStore();
        List<Cookie> cookies= cookieStore.getCookies();
        if(cookie == null && cookies.size() > 0){// 说明需要添加cookie
        	cookie = "";
        	for (Cookie storedCookie : cookies) {
        		cookie += storedCookie.getName()+"="+storedCookie.getValue()+"; ";
			}
        	if(!cookie.equals("")){
        		cookie = cookie.substring(0, cookie.lastIndexOf(";"));
        	}
            Log.d("BasicNetwork.cookie", "cookie saved");
        }
        return response;
    }
}
