/*
 * Supplies the rows of the city-manager grid. Each non-null WeatherInfo becomes a card showing
 * temperature, weather, city name and icon, and a trailing null entry becomes an add-city button.
 * getCount stores the list size in dataLength, and getView uses it to spot the last slot, so
 * getView relies on getCount having run first. The public isEditState flag, set from outside,
 * decides whether cards show a delete button. One listener class serves both buttons: delete
 * removes the city from the database and the list, while add either leaves edit mode or opens
 * AddCityActivity.
 */
package com.velnevik.lightapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velnevik.lightapp.AddCityActivity;
import com.velnevik.lightapp.CityManagerActivity;
import com.velnevik.lightapp.R;
import com.velnevik.lightapp.data.entity.weather.CityEntity;
import com.velnevik.lightapp.data.entity.weather.DetailEntity;
import com.velnevik.lightapp.db.WeatherDao;
import com.velnevik.lightapp.db.WeatherInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加城市 适配器
 * 
 */
public class CityAdapter extends BaseAdapter {
	/**
	 * A null last element marks the add-city slot rather than a city.
	 */
	private List<WeatherInfo> weatherInfoList;
	private Activity activity;
	LayoutInflater mInflater;
	Gson gson;
	private Resources resources;
	/**
	 * Size cached by getCount; getView compares position + 1 against it to find the last item.
	 */
	public int dataLength;
	/**
	 * 是否是编辑状态
	 */
	public boolean isEditState = false;

	public CityAdapter(Activity activity) {
		weatherInfoList = new ArrayList<WeatherInfo>();
		this.activity = activity;
		mInflater = activity.getLayoutInflater();
		gson = new Gson();
		resources = activity.getResources();
	}

	/**
	 * Keeps the caller's list object itself, so deletes made through the click listener remove
	 * from that same list; nothing is redrawn here until notifyDataSetChanged is called.
	 */
	public void setData(List<WeatherInfo> weatherInfoList) {
		this.weatherInfoList = weatherInfoList;
	}

	/**
	 * Returns 0 for every position, so item ids carry no meaning for this adapter.
	 */
	public long getItemId(int position) {
		return 0;
	}

	public Object getItem(int position) {
		return weatherInfoList.get(position);
	}

	public int getCount() {
		dataLength = weatherInfoList.size();
		return weatherInfoList.size();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
			//添加城市布局
		if ((position + 1) == dataLength
				&& weatherInfoList.get(position) == null
				&& dataLength <= 9 && !isEditState) {
			// Reached only for the last position whose element is null, with at most 9 entries and
			// edit mode off; e.g. 4 cities plus a trailing null give dataLength 5, and position 4
			// qualifies.
			view = mInflater.inflate(R.layout.city_manager_item, null);
			// The width string is parsed as a dip value and converted to pixels, so it must hold
			// an integer or parseInt throws NumberFormatException.
			view.setLayoutParams(new AbsListView.LayoutParams(
							CityAdapter.dip2px(
									this.activity,
									Integer.parseInt(activity
											.getString(R.string.city_manager_item_width))),
							ViewGroup.LayoutParams.WRAP_CONTENT));
			// 添加城市
			ImageView ib_addCity = (ImageView) view
					.findViewById(R.id.city_ib_addCity);
			ib_addCity.setVisibility(View.VISIBLE);
			// 分割城市添加栏
			TextView weather_item2_divider = (TextView) view
					.findViewById(R.id.weather_item2_divider);
			weather_item2_divider.setVisibility(View.INVISIBLE);
			// The add button's listener gets the position; onClick tells the two buttons apart by
			// view id, so this value is not needed on the add path.
			ib_addCity.setOnClickListener(new myClickListener(position));
		} else {
			// city_manager_item布局
			view = mInflater.inflate(R.layout.city_manager_item, null);
			// 自定义布局宽度
			view.setLayoutParams(new AbsListView.LayoutParams(
					CityAdapter.dip2px(
					this.activity,
					Integer.parseInt(activity.getString(R.string.city_manager_item_width))),
			ViewGroup.LayoutParams.WRAP_CONTENT));
			ImageButton ib_delete = (ImageButton) view.findViewById(R.id.city_ib_delete); 
			TextView textView_maxTemp = (TextView) view.findViewById(R.id.weather_item2_maxtemp);
			TextView textView_weather = (TextView) view.findViewById(R.id.weather_item2_weather);
			TextView textView_week = (TextView) view.findViewById(R.id.weather_item2_week);
			ImageView imageView_weather = (ImageView) view.findViewById(R.id.weather_item2_icon);		
			WeatherInfo weatherInfo = weatherInfoList.get(position);		
			// The stored detailed JSON is parsed again each time the row is drawn.
			DetailEntity detailEntity = gson.fromJson(weatherInfo.detailed,
					DetailEntity.class);		
			textView_maxTemp.setText(weatherInfo.currentTemp);
			textView_weather.setText(detailEntity.weather);
			textView_week.setText(detailEntity.city);
			String className = activity.getApplication().getPackageName()
					+ ":drawable/";
			String imagePath = className + detailEntity.icon;
			// The name has the form package:drawable/icon, and getIdentifier returns 0 when no
			// such drawable exists, which leaves the layout's default image.
			int imageId = resources.getIdentifier(imagePath, "png", activity
					.getApplication().getPackageName());
			if (imageId != 0) {
				imageView_weather.setBackgroundResource(imageId);
			}
			if (!isEditState) {
				// 非编辑状态，删除按钮隐藏
				ib_delete.setVisibility(View.INVISIBLE);
			} else 
			// 显示删除按钮
			{
				ib_delete.setVisibility(View.VISIBLE);
				// The delete listener captures the record's w_id, which onClick uses for both the
				// database and the list.
				ib_delete.setOnClickListener(new myClickListener(weatherInfo.w_id));
			}
		}
		return view;
	}

	/**
	 * Rounds by adding 0.5 before truncating; e.g. 100 dip at density 1.5 gives 150.5, stored as
	 * 150 px.
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Inverse of dip2px; e.g. 150 px at density 1.5 gives 100.5, stored as 100 dip.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources()
				.getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 点击事件
	 */
	class myClickListener implements View.OnClickListener {
		/**
		 * A w_id for delete buttons, or a list position for the add button.
		 */
		int w_id;

		public myClickListener(int w_id) {
			this.w_id = w_id;
		}

		public void onClick(View v) {
			if(v.getId()!=R.id.city_ib_addCity)
			{
				// 删除数据库里的内容
				WeatherDao weatherDao = new WeatherDao(activity);
				// The database row is removed first. The loop then resets the matching city's
				// selected flag by cycode to NOSELECTED_CITY and drops the entry from the list.
				weatherDao.deleteWeatherInfoById(w_id);
				// 将list的内容也删除
				for (int i = 0; i < weatherInfoList.size(); i++) {
					WeatherInfo weatherInfo = weatherInfoList.get(i);
					if (weatherInfo.w_id == w_id) {
						weatherDao.updateCityInfoByCycode(weatherInfo.cycode, CityEntity.NOSELECTED_CITY);
						weatherInfoList.remove(i);
						// Stopping right after remove avoids the index shift remove causes, and
						// only the first matching entry is removed.
						break;
					}
				}
				weatherDao.close();
				// Redraws the grid, so getCount refreshes dataLength and the add slot can
				// reappear.
				notifyDataSetChanged();
			}
			else{				
				//再添加前先判断是否处于编辑状态
				if(isEditState)
				{
					((CityManagerActivity)activity).updateWeatherMessage();
					// Tapping add while editing ends edit mode instead of adding a city; the
					// preceding cast requires the activity to be a CityManagerActivity.
					isEditState=false;
				}else 
				{
					Intent intent = new Intent(activity, AddCityActivity.class);
					activity.startActivity(intent);
				}
				
			}
		}
	}
	
}
