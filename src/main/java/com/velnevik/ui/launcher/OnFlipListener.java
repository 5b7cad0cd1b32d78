package com.velnevik.ui.launcher;

/**
 * 拖拽item到屏幕左右边缘时的翻页回调
 */
public interface OnFlipListener {
	// 拖到左边缘
	void onLeft(LauncherPageGridView launcherPageGridView);

	// 拖到右边缘
	void onRight(LauncherPageGridView launcherPageGridView);
}
