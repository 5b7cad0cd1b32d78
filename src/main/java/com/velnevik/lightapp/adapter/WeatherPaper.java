/*
 * Builds one full weather page View from a stored WeatherInfo, whose detailed, life and day1 to
 * day3 fields hold JSON that Gson turns into DetailEntity, LifeEntity and DayEntity objects.
 * getPaper inflates weather_item, calls findView to bind the widget fields to that new view, then
 * fills the current conditions, the life indices and three forecast blocks through initView2. The
 * widget fields are instance state overwritten on each call, so they refer to the most recently
 * built page. findView must run before any of them is written. Icon names map to drawables through
 * getIconId, which yields 0 when nothing matches.
 */
package com.velnevik.lightapp.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velnevik.lightapp.R;
import com.velnevik.lightapp.data.entity.weather.DayEntity;
import com.velnevik.lightapp.data.entity.weather.DetailEntity;
import com.velnevik.lightapp.data.entity.weather.LifeEntity;
import com.velnevik.lightapp.db.WeatherInfo;

public class WeatherPaper {
	private Activity activity;
	LayoutInflater mInflater;
	private Resources resources;
	private TextView detailEntity_city;
	private TextView detailEntity_temp;
	private TextView detailEntity_weather;
	private TextView detailEntity_wind;
	private TextView detailEntity_dress;
	private ImageView detailEntity_icon;
	private TextView dayEntity_maxtemp;
	private TextView dayEntity_weather;
	private TextView dayEntity_week;
	private TextView lifeEntity_index_uv;
	private TextView lifeEntity_index_xc;
	private TextView lifeEntity_index_tr;
	private TextView lifeEntity_index_co;
	private TextView lifeEntity_index_cl;
	private TextView lifeEntity_index_ls;
	private TextView lifeEntity_index_ag;
	private ImageView dayEntity_icon;
	
	public WeatherPaper(Activity activity) {
		this.activity = activity;
		mInflater = activity.getLayoutInflater();
		resources = activity.getResources();
	}

	/**
	 * Each call inflates a fresh page and rebinds the shared fields, so pages built earlier keep
	 * their content but are no longer referenced by those fields.
	 */
	public View getPaper(WeatherInfo weatherInfo) {
		View view = null;
		// 获取view对象
		view = mInflater.inflate(R.layout.weather_item, null);
		// 加载控件
		findView(view);
		// 加载对象
		Gson gson = new Gson();
		// 逐个赋值 首先是DetailEntity对象赋值
		DetailEntity detailEntity = gson.fromJson(weatherInfo.detailed,DetailEntity.class);
		//城市
		detailEntity_city.setText(detailEntity.city);
		//温度
		detailEntity_temp.setText(detailEntity.temp);
		//天气描述
		detailEntity_weather.setText(detailEntity.weather);
		//风力
		detailEntity_wind.setText(detailEntity.wind);
		//穿衣建议
		detailEntity_dress.setText(detailEntity.dress);
		//图标(注意：大图的名字应该是小图标的名字前面在加b)
		int imageId = getIconId("b"+detailEntity.icon);
		// A result of 0 means no drawable has the prefixed name; e.g. icon qing looks up bqing,
		// and if that is missing the layout's image stays.
		if (imageId != 0) {
			detailEntity_icon.setImageResource(imageId);
		}
		
		
		// 生活指数
		LifeEntity lifeEntity = gson.fromJson(weatherInfo.life,
				LifeEntity.class);
		//紫外线指数
		lifeEntity_index_uv.setText(lifeEntity.index_uv);
		//洗车指数	
		lifeEntity_index_xc.setText(lifeEntity.index_xc);
		//旅游指数
		lifeEntity_index_tr.setText(lifeEntity.index_tr);
		//晨练指数
		lifeEntity_index_co.setText(lifeEntity.index_co);
		//晾晒指数
		lifeEntity_index_cl.setText(lifeEntity.index_cl);
		//钓鱼指数
		lifeEntity_index_ls.setText(lifeEntity.index_ls);
		//过敏指数
		lifeEntity_index_ag.setText(lifeEntity.index_ag);
		// 天气的详细信息
		RelativeLayout dayEntity_item1 = (RelativeLayout) view.findViewById(R.id.weather_item2_1);
		RelativeLayout dayEntity_item2 = (RelativeLayout) view.findViewById(R.id.weather_item2_2);
		RelativeLayout dayEntity_item3 = (RelativeLayout) view.findViewById(R.id.weather_item2_3);
		// The three forecast blocks contain the same child ids, so initView2 searches inside the
		// given block rather than the whole page; day1 fills the first block, and so on.
		initView2(view, dayEntity_item1, gson.fromJson(weatherInfo.day1,DayEntity.class));
		initView2(view, dayEntity_item2,  gson.fromJson(weatherInfo.day2,DayEntity.class));
		initView2(view, dayEntity_item3, gson.fromJson(weatherInfo.day3,DayEntity.class));
		return view;
	}

	/**
	 * Binds only the current-condition and life-index widgets; the per-day widgets are looked up
	 * inside each block by initView2.
	 */
	public void findView(View view) {
		// detailEntity
		detailEntity_city = (TextView) view.findViewById(R.id.weather_item1_city);
		detailEntity_temp = (TextView) view.findViewById(R.id.weather_item1_temp);
		detailEntity_weather = (TextView) view.findViewById(R.id.weather_item1_weather);
		detailEntity_wind = (TextView) view.findViewById(R.id.weather_item1_wind);
		detailEntity_dress = (TextView) view.findViewById(R.id.weather_item1_dress);
		detailEntity_icon = (ImageView) view.findViewById(R.id.weather_item1_icon);

		// 生活指数
		lifeEntity_index_uv = (TextView) view.findViewById(R.id.weather_item2_index_uv_value);
		lifeEntity_index_xc = (TextView) view.findViewById(R.id.weather_item2_index_xc_value);
		lifeEntity_index_tr = (TextView) view.findViewById(R.id.weather_item2_index_tr_value);
		lifeEntity_index_co = (TextView) view.findViewById(R.id.weather_item2_index_co_value);
		lifeEntity_index_cl = (TextView) view.findViewById(R.id.weather_item2_index_cl_value);
		lifeEntity_index_ls = (TextView) view.findViewById(R.id.weather_item2_index_ls_value);
		lifeEntity_index_ag = (TextView) view.findViewById(R.id.weather_item2_index_ag_value);
	}

	/**
	 * 给布局中的dayEntity列表赋值
	 */
	public void initView2(View view, RelativeLayout dayLayout, DayEntity dayEntity) {
		// The dayEntity_* fields are reassigned for every block, so after getPaper they point at
		// the third block's widgets.
		dayEntity_maxtemp = (TextView) dayLayout.findViewById(R.id.weather_item2_maxtemp);
		dayEntity_weather = (TextView) dayLayout.findViewById(R.id.weather_item2_weather);
		dayEntity_week = (TextView) dayLayout.findViewById(R.id.weather_item2_week);
		detailEntity_icon = (ImageView) dayLayout.findViewById(R.id.weather_item2_icon);

		dayEntity_maxtemp.setText(dayEntity.maxtemp);
		dayEntity_weather.setText(dayEntity.weather);
		dayEntity_week.setText(dayEntity.week);
		// 根据图标名获取资源id
		int imageId = getIconId(dayEntity.icon);
		if (imageId != 0) {
			// Day icons are set as backgrounds, while the large icon in getPaper uses
			// setImageResource.
			detailEntity_icon.setBackgroundResource(imageId);
		}
	}

	/**
	 * Builds a fully qualified name such as package:drawable/name and returns its resource id, or
	 * 0 when no drawable matches.
	 */
	public int getIconId(String iconName) {
		int imageId = 0;
		String className = this.activity.getApplication().getPackageName()
				+ ":drawable/";
		String imagePath = className + iconName;
		imageId = resources.getIdentifier(imagePath, "png", this.activity
				.getApplication().getPackageName());
		return imageId;
	}
}
