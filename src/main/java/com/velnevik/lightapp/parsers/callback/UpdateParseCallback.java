/*
 * Declares the callback that hands back the UpdateClass produced by a parse.
 */
package com.velnevik.lightapp.parsers.callback;

import com.velnevik.lightapp.model.UpdateClass;

/**
 * define callback for upgrade 
 *
 */
public interface UpdateParseCallback {
	void updateParseCallback(UpdateClass updateClass);
}
