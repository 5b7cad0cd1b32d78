package com.velnevik.common;

public class JQKeyValue {
	private String key;
	private String value;

	public JQKeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
