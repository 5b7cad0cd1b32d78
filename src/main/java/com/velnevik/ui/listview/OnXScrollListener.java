/*
 * A list scroll listener with one extra callback carrying the view.
 */
package com.velnevik.ui.listview;

import android.view.View;
import android.widget.AbsListView;

public interface OnXScrollListener extends AbsListView.OnScrollListener {
	public void onXScrolling(View view);
}
