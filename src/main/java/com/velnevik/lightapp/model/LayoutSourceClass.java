package com.velnevik.lightapp.model;

/**
 * Where a page layout XML comes from: type is "file", "net" or "string" (compared
 * case-insensitively), and text is the file path, URL or the XML itself.
 */
public class LayoutSourceClass {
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
