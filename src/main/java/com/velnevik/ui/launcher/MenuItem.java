package com.velnevik.ui.launcher;

/**
 * 桌面item的自定义标记(LauncherItemData.tag)对应的菜单项
 */
public class MenuItem {

}
