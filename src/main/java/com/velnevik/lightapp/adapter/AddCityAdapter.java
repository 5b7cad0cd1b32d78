package com.velnevik.lightapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnevik.lightapp.R;
import com.velnevik.lightapp.data.entity.weather.CityEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加城市页面的城市列表适配器，已添加的城市显示选中标记
 */
public class AddCityAdapter extends BaseAdapter {
	/**
	 * setData stores the caller's list itself, so positions match the caller's list.
	 */
	private List<CityEntity> cityList;
	LayoutInflater mInflater;

	public AddCityAdapter(Context context) {
		cityList = new ArrayList<CityEntity>();
		mInflater = LayoutInflater.from(context);
	}

	public void setData(List<CityEntity> cityList) {
		this.cityList = cityList;
	}

	public long getItemId(int position) {
		return position;
	}

	public Object getItem(int position) {
		return cityList.get(position);
	}

	public int getCount() {
		return cityList == null ? 0 : cityList.size();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.addcity_item, null);
		}
		TextView cityName = (TextView) view.findViewById(R.id.addcity_item_cityName);
		TextView cityCode = (TextView) view.findViewById(R.id.addcity_item_cityCode);
		ImageView selected = (ImageView) view.findViewById(R.id.addcity_item_selected);
		CityEntity cityEntity = cityList.get(position);
		// 城市名
		cityName.setText(cityEntity.cyname);
		// 城市代码
		cityCode.setText(cityEntity.cycode);
		// 已添加的城市显示选中标记
		if (cityEntity.isSelected == CityEntity.SELECTED_CITY) {
			selected.setVisibility(View.VISIBLE);
		} else {
			selected.setVisibility(View.INVISIBLE);
		}
		return view;
	}

}
