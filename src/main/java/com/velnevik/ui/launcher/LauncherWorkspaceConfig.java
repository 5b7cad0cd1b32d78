/*
 * Holds the shared state of a paged launcher grid: a list of pages, each with item maps and an
 * adapter, plus drag coordinates and edit flags kept in public fields. openPlace and closePlace
 * switch edit mode by rewriting the delete flag in item maps that already carry it, then ask each
 * page's adapter to redraw, and isOpenPlace records which mode was last applied. updateBadgeNumber
 * writes a count into one item map and refreshes that page. The content-view top and window width
 * are measured from the Activity once and then reused.
 */
package com.velnevik.ui.launcher;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.HashMap;

public class LauncherWorkspaceConfig {

	public boolean isEditable = true;
	public final ArrayList<LauncherPageData> dataList = new ArrayList<LauncherPageData>();
	public int pageIndex;
	public int downX;
	public int downY;
	public int deviationW;
	public int deviationH;
	public int oldPageIndex;
	public boolean isPlace;
	public boolean isOpenPlace;
	// 当前正在删除的item
	public final ArrayList<LauncherPageData> deleteData = new ArrayList<LauncherPageData>();
	private int contentViewTop;
	private int windowWidth;
	public int pageStatus;
	public HashMap<String, Object> placeData;

	/**
	 * The context is cast to Activity, so it must be one; the lookup runs only while the cached
	 * value is still 0.
	 */
	public int getContentViewTop(Context context) {
		if (this.contentViewTop == 0) {
			contentViewTop = ((Activity) context).getWindow()
					.findViewById(android.R.id.content).getTop();
		}
		return contentViewTop;
	}

	/**
	 * Same caching rule as the content top: measured on the first call with a 0 cache, then
	 * returned as is.
	 */
	public int getWindowWidth(Context context) {
		if (windowWidth == 0) {
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			windowWidth = dm.widthPixels;
		}
		return windowWidth;
	}

	/**
	 * 打开编辑
	 */
	public void openPlace() {
		if (!this.isEditable || this.dataList.size() == 0)
			return;

		for (int page = 0; page < this.dataList.size(); page++) {
			LauncherPageData pageData = this.dataList.get(page);
			if (pageData.data != null && pageData.data.size() != 0) {
				for (HashMap<String, Object> hashMap : pageData.data) {
					if (hashMap.containsKey("_KEY_STATUS_DELETE")) {
						hashMap.put("_KEY_STATUS_DELETE", true);
					}
				}
				// On the last page the final item is kept out of delete mode and marked top; with
				// 3 pages, only page 2's last map gets _KEY_TOP true.
				if (page == dataList.size() - 1) {
					pageData.data.get(pageData.data.size() - 1).put(
							"_KEY_STATUS_DELETE", false);
					pageData.data.get(pageData.data.size() - 1).put(
							"_KEY_TOP", true);
				}
			}
			// Every page is redrawn, including pages whose item list is null or empty.
			pageData.adapter.notifyDataSetChanged();
		}

		this.isOpenPlace = true;

	}

	/**
	 * 关闭编辑
	 */
	public void closePlace() {
		if (this.dataList.size() == 0)
			return;

		for (int page = 0; page < this.dataList.size(); page++) {
			LauncherPageData pageData = this.dataList.get(page);
			if (pageData.data != null && pageData.data.size() != 0) {
				for (HashMap<String, Object> hashMap : pageData.data) {
					if (hashMap.containsKey("_KEY_STATUS_DELETE")) {
						hashMap.put("_KEY_STATUS_DELETE", false);
					}
				}
				// The last page's final item loses its top mark only when that page holds more
				// than one item.
				if (page == dataList.size() - 1 && pageData.data.size() > 1) {
					pageData.data.get(pageData.data.size() - 1).put(
							"_KEY_STATUS_DELETE", false);
					pageData.data.get(pageData.data.size() - 1).put(
							"_KEY_TOP", false);
				}
			}
			pageData.adapter.notifyDataSetChanged();
		}
		this.isOpenPlace = false;
	}

	public void updateBadgeNumber(int pageIndex, int index, int num) {
		// Returns without change when there are no pages or pageIndex is not below the page count.
		if (this.dataList.size() <= 0 || pageIndex >= this.dataList.size())
			return;
		LauncherPageData pageData = this.dataList.get(pageIndex);
		HashMap<String, Object> hashMap = pageData.data.get(index);
		if (hashMap != null) {
			hashMap.put("_KEY_BADGE_NUMBER", num);
		}
		pageData.adapter.notifyDataSetChanged();

	}
}
