/*
 * Tracks the indexes of the checked items in a multi-choice dialog, updating them on every toggle;
 * the getter returns the live list, not a copy.
 */
package com.velnevik.lightapp.dialog.listener;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * <select>控件弹出框的多选点击监听器
 */

public class OpenSelectDialogMultiChoiceClickListener implements DialogInterface.OnMultiChoiceClickListener {
	List<Integer> selectedIndex;
	
	public OpenSelectDialogMultiChoiceClickListener() {
		selectedIndex = new ArrayList<Integer>();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if (isChecked) {
			selectedIndex.add(which);
		} else if (selectedIndex.contains(which)) {
			// Boxing makes remove take the value, not a position: with [3, 5], unchecking 3
			// removes the element 3 and leaves [5].
			Integer selIdx = Integer.valueOf(which);
			selectedIndex.remove(selIdx);
		}
	}
	
	public List<Integer> getSelectedIndex() {
		return selectedIndex;
	}
}
