/*
 * Keeps one eagerly created instance whose public, mutable list of deleted menu items any caller
 * can read or change, with no synchronization.
 */
package com.velnevik.ui.launcher;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 菜单项缓存（单例），记录从桌面上删除的菜单项
 */
public class MenuItemCache {
	private static final MenuItemCache instance = new MenuItemCache();

	// 已删除的菜单项
	public final Collection<MenuItem> deleteItems = new ArrayList<MenuItem>();

	private MenuItemCache() {
	}

	public static MenuItemCache getInstance() {
		return instance;
	}
}
