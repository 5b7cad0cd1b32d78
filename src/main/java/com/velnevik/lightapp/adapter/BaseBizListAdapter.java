package com.velnevik.lightapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类：子类只需创建行视图(newView)并绑定数据(bindView)
 */
public abstract class BaseBizListAdapter<T> extends BaseAdapter {
	private Context context;
	private List<T> dataList;

	public BaseBizListAdapter(Context context) {
		this.context = context;
		dataList = new ArrayList<T>();
	}

	public void setData(List<T> dataList) {
		this.dataList = dataList;
	}

	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	public T getItem(int position) {
		return dataList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// 复用已有的行视图
		View view = convertView;
		if (view == null) {
			view = newView(context, parent);
		}
		bindView(view, context, getItem(position));
		return view;
	}

	/**
	 * 创建行视图
	 */
	public abstract View newView(Context context, ViewGroup parent);

	/**
	 * 给行视图绑定数据
	 */
	public abstract void bindView(View view, Context context, T t);
}
