package com.velnevik.lightapp.model;

/**
 * The jqBackground element of a layout: its type attribute and its text, the background image
 * name.
 */
public class PageBackgroundClass {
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
