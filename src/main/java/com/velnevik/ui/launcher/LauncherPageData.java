/*
 * Holds the parts of one launcher page in public fields: its item maps, the SimpleAdapter over
 * them, the tab marker and the grid view.
 */
package com.velnevik.ui.launcher;

import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 表示桌面上的单个页面：item数据、适配器、页面标志以及页面视图
 */
public class LauncherPageData {
	public ArrayList<HashMap<String, Object>> data;// 当前页的item数据
	public SimpleAdapter adapter;// 当前页的适配器
	public ImageView tabTag;// 页面标志
	public LauncherPageGridView pageView;// 当前页的视图

	public LauncherPageData() {
		super();
	}
}
