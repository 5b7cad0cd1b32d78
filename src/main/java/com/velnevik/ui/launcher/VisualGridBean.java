/*
 * Grid item base whose equals treats two beans of the same simple class name as equal when this
 * bean's non-empty id, or else its non-empty text, matches the other's.
 */
package com.velnevik.ui.launcher;

import android.text.TextUtils;

public abstract class VisualGridBean {
	
	public abstract String getId();
	public abstract String getText();
	
	public boolean mock = false;
	
	@Override
	public boolean equals(Object o) {
		if (!o.getClass().getSimpleName().equals(this.getClass().getSimpleName())) {
			return false;
		}
		if (!TextUtils.isEmpty(this.getId()) && this.getId().equals(((VisualGridBean)o).getId())) {
			return true;
		}
		if (!TextUtils.isEmpty(this.getText()) && this.getText().equals(((VisualGridBean)o).getText())) {
			return true;
		}
		return false;
	}
}
