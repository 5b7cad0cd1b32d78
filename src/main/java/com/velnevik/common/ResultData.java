/*
 * Holds the outcome of one network request: the response text, an error flag, code and message,
 * any caught exceptions, the request's tag and a cancel flag. The text can be read raw, as bytes,
 * or parsed on demand into a JSON object or an XML DOM document. Each parse call builds a new
 * object from the stored string.
 */
package com.velnevik.common;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

//返回封装的结果
public class ResultData {
	private String resultString;  //返回结果
	
	/**
	 * 0 unless an error code was set; JQNetworkHelper stores its negative constants here.
	 */
	public int error = 0;  //错误代码
	public int what; // 跟一次具体请求相关的tag（可以控制用户在通讯等待时不操作
	
	private boolean isError = false; //是否执行错误
	private String errorMessage = ""; //错误代码描述
	/**
	 * Collects every exception recorded for the request, in the order added.
	 */
	private List<Throwable> errorList = new ArrayList<Throwable>();

	//用户取消本次请求时用于页面判断的标志
	public boolean isCancel = false;

	public List<Throwable> getErrors() {
		return errorList;
	}

	public void addError(Throwable e) {
		this.errorList.add(e);
	}

	/**
	 * Encodes with the platform default charset.
	 */
	public byte[] getData() {
		return this.resultString.getBytes();
	}

	public String getStringData(){
		return this.resultString;
	}

	public JSONObject getJsonData() throws JSONException{
		return new JSONObject(this.resultString);
	}

	public Document getXmlData() throws SAXException, IOException, ParserConfigurationException {
		StringReader sr = new StringReader(this.resultString);
		InputSource iSource = new InputSource(sr);

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// Turns off external general entities, external parameter entities and external DTD
		// loading before the builder is created. If a parser rejects one of these features, the
		// feature is skipped and parsing continues.
		disableExternalEntities(documentBuilderFactory);
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document document = documentBuilder.parse(iSource);

		return document;
	}

	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd"
		};
		for (String feature : features) {
			try {
				factory.setFeature(feature, false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser implementation
			}
		}
	}

	public boolean hasError() {
	    return this.isError;
    }

    public String getErrorMessage() {
	    return this.errorMessage;
    }
    
    public void setIsError(boolean isError) {
		this.isError = isError;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setResultString(String resultString) {
		this.resultString = resultString;
	}
}
