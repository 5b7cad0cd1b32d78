/*
 * Remembers the index of the last item clicked in a single-choice dialog; it reads 0 until the
 * first click.
 */
package com.velnevik.lightapp.dialog.listener;

import android.content.DialogInterface;

/**
 * <select>控件弹出框的单选点击监听器
 */
public class OpenSelectDialogSingleChoiceClickListener implements DialogInterface.OnClickListener {
	private int selectedIndex = 0;
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.selectedIndex = which;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
}
