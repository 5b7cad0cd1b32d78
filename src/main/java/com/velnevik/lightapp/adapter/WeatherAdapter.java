package com.velnevik.lightapp.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 天气页面的ViewPager适配器，每页是一个已创建好的天气视图
 */
public class WeatherAdapter extends PagerAdapter {
	private List<View> viewList;

	public WeatherAdapter() {
		viewList = new ArrayList<View>();
	}

	public void setData(List<View> viewList) {
		this.viewList = viewList;
	}

	@Override
	public int getCount() {
		return viewList == null ? 0 : viewList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = viewList.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * 返回POSITION_NONE，使notifyDataSetChanged时所有页面重新加载
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
