package com.velnevik.lightapp.parsers.callback;

import com.velnevik.lightapp.model.LayoutClass;

/**
 * Callback which returns the LayoutClass when parsing a layout is complete.
 */
public interface LayoutParseCallback {
	void layoutParseCallback(LayoutClass layout);
}
