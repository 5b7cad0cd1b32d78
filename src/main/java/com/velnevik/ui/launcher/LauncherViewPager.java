/*
 * A ViewPager that neither intercepts nor handles touches while the shared workspace config
 * reports an item drag (isPlace), so the page's grid keeps the whole gesture; otherwise it pages
 * as usual.
 */
package com.velnevik.ui.launcher;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 桌面的ViewPager，拖拽item期间不处理触摸事件（此时由OnFlipListener翻页）
 */
public class LauncherViewPager extends ViewPager {
	private LauncherWorkspaceConfig mWorkspaceConfig;

	public LauncherViewPager(Context context) {
		super(context);
	}

	public LauncherViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setWorkspaceConfig(LauncherWorkspaceConfig workspaceConfig) {
		mWorkspaceConfig = workspaceConfig;
	}

	/**
	 * 是否正在拖拽item
	 */
	private boolean isPlace() {
		// A null config, as before setWorkspaceConfig is called, counts as not dragging, so the
		// pager then acts as a plain ViewPager.
		return mWorkspaceConfig != null && mWorkspaceConfig.isPlace;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 拖拽时把触摸事件留给页面的GridView
		if (isPlace()) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isPlace()) {
			return false;
		}
		return super.onTouchEvent(ev);
	}
}
