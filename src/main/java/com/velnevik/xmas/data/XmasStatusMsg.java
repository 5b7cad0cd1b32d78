package com.velnevik.xmas.data;

/**
 * Body of an HTTP 404 reply, read with Gson: code becomes the request's error code (4003 means
 * the session was not found) and message is the server's error text.
 */
public class XmasStatusMsg {
	public int code;
	public String message;
}
