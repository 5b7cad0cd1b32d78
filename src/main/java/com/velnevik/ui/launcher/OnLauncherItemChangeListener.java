package com.velnevik.ui.launcher;

/**
 * 桌面item变化的回调
 */
public interface OnLauncherItemChangeListener {
	// 点击了追加图标
	void onAddItem();
}
