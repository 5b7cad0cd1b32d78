/*
 * Callback that receives the item data of a tapped launcher item.
 */
package com.velnevik.ui.launcher;

/**
 * 桌面item的点击回调
 */
public interface OnLauncherItemClickListener {
	void onItemClick(LauncherItemData item);
}
