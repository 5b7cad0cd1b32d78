/*
 * Callbacks for refresh and load-more requests from a list.
 */
package com.velnevik.ui.listview;

public interface OnPull2RefreshListener {

	void onRefresh();

	void onLoadMore();
}
