package com.velnevik.lightapp.model;

/**
 * A source element of a web container: type is "file" or "net" (compared case-insensitively),
 * and text is the path or URL of the JS/CSS content.
 */
public class WebSourceClass {
	private String type;
	private String text;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
