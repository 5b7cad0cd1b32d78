/*
 * Lets the user add a city. The grid first shows the hot cities from WeatherDao, and each change
 * in the search field replaces them with name matches. Tapping a city marks it selected in the
 * database, stores a placeholder weather row for it, sets CityManagerActivity.isaddCity so that
 * screen reloads when resumed, and then closes. The grid's data and the list the click handler
 * indexes are both ceList, so every replacement of ceList is also handed to the adapter.
 */
package com.velnevik.lightapp;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.velnevik.lightapp.adapter.AddCityAdapter;
import com.velnevik.lightapp.data.entity.weather.CityEntity;
import com.velnevik.lightapp.data.entity.weather.DayEntity;
import com.velnevik.lightapp.data.entity.weather.DetailEntity;
import com.velnevik.lightapp.data.entity.weather.LifeEntity;
import com.velnevik.lightapp.db.WeatherDao;
import com.velnevik.lightapp.db.WeatherInfo;
import com.velnevik.lightapp.util.SharePreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class AddCityActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	public GridView gridView;
	/**
	 * Kept in step with the adapter's data, because onItemClick looks up the tapped city here by
	 * its grid position.
	 */
	List<CityEntity> ceList;
	private EditText edit_cityName;
	private TextView noCityText;
	private boolean isSearch = false;
	private ImageButton myButton;
	private AddCityAdapter adCityAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addcity_activity);
		adCityAdapter = new AddCityAdapter(this);
		initViews();
		getHotCityList();
	}

	private void initViews() {
		edit_cityName = (EditText) findViewById(R.id.EditText01);
		edit_cityName.addTextChangedListener(new myeditListener());
		gridView = (GridView) findViewById(R.id.addcity_gv_list);
		gridView.setAdapter(adCityAdapter);
		gridView.setOnItemClickListener(this);
		noCityText = (TextView) findViewById(R.id.addctiy_no_city);
		myButton = (ImageButton) findViewById(R.id.weather_ib_goback);
		myButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CityEntity city = ceList.get(position);
		// Tapping a city that is already selected only shows a toast saying it was already added;
		// nothing is written.
		if (city.isSelected == CityEntity.SELECTED_CITY) {
			Toast.makeText(AddCityActivity.this, "城市已经添加，不能重复添加", Toast.LENGTH_SHORT).show();
			return;
		}

		WeatherDao weatherDao = new WeatherDao(this);
		// The city is flagged as selected both in the database and, further down, in memory, so it
		// counts as added from now on.
		weatherDao.updateCityInfoById(city.cy_id, CityEntity.SELECTED_CITY);
		WeatherInfo weatherInfo = new WeatherInfo();
		DetailEntity detailEntity = new DetailEntity();
		DayEntity dayEntity = new DayEntity();
		DayEntity tomorrowEntity = new DayEntity();
		DayEntity dayAfterTomorrowEntity = new DayEntity();
		LifeEntity lifeEntity = new LifeEntity();
		Gson gson = new Gson();
		detailEntity.city = city.cyname;
		// These placeholder texts mean "pending sync" and, in the week fields, "no data". They are
		// shown until a weather refresh replaces the row; the LifeEntity keeps its defaults.
		detailEntity.dress = "待同步";
		detailEntity.weather = "待同步";
		detailEntity.temp = "待同步";
		dayEntity.weather = "待同步";
		dayEntity.week = "无数据";
		tomorrowEntity.weather = "待同步";
		tomorrowEntity.week = "无数据";
		dayAfterTomorrowEntity.weather = "待同步";
		dayAfterTomorrowEntity.week = "无数据";
		weatherInfo.currentTemp = "待同步";
		weatherInfo.cycode = city.cycode;
		// Each part is stored as its own JSON string, tied to the city by cycode.
		weatherInfo.detailed = gson.toJson(detailEntity);
		weatherInfo.day1 = gson.toJson(dayEntity);
		weatherInfo.day2 = gson.toJson(tomorrowEntity);
		weatherInfo.day3 = gson.toJson(dayAfterTomorrowEntity);
		weatherInfo.life = gson.toJson(lifeEntity);
		weatherDao.insertWeatherInfo(weatherInfo);
		// This city becomes the displayed one only when none is chosen yet, so the first city
		// added is the one shown.
		if (!weatherDao.isHaveShowCity())
			weatherDao.saveShowCityCode(city.cycode);
		weatherDao.close();
		city.isSelected = CityEntity.SELECTED_CITY;
		// Static flag that CityManagerActivity.onResume reads to reload its list once, and then
		// clears.
		CityManagerActivity.isaddCity = true;
		onBackPressed();
		finish();
	}

	public void getHotCityList() {
		WeatherDao weatherDao = new WeatherDao(this);
		ceList = weatherDao.getHotCityList();
		weatherDao.close();
		adCityAdapter.setData(ceList);
		adCityAdapter.notifyDataSetChanged();
	}

	public void setBackGround() {
		LinearLayout my_main = (LinearLayout) findViewById(R.id.addctiy_lay);
		// Builds a drawable name from the stored iconName, so 3 gives bj1_f3, and looks it up in a
		// fixed package; getIdentifier returns 0 when no such resource exists, which leaves the
		// background as it is.
		int backGroundId = SharePreferencesUtils.getIntValue(this, "iconName");
		int backgroundDrawable = getResources().getIdentifier(
				"com.pactera.zh.app:drawable/"
						+ "bj1_f" + backGroundId, "png",
				"com.pactera.zh.app");
		if (backgroundDrawable!=0) {
			my_main.setBackgroundResource(backgroundDrawable);
		}
	}

	/**
	 * Only onTextChanged acts; each change opens a new WeatherDao, queries it and closes it on the
	 * calling thread.
	 */
	class myeditListener implements TextWatcher {

		@Override
		public void afterTextChanged(Editable edit) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence edit, int start, int before,
				int count) {
			// The text is trimmed first, so a field holding only spaces counts as empty and clears
			// the grid.
			if (!edit.toString().trim().equals("")
					&& edit.toString().trim() != null) {
				WeatherDao weatherDao = new WeatherDao(AddCityActivity.this);
				ceList = weatherDao
						.getCityByName(edit.toString().trim());
				weatherDao.close();
				adCityAdapter.setData(ceList);
				adCityAdapter.notifyDataSetChanged();
				// An empty result shows the no-city message; any match clears it.
				if (ceList.size() == 0)
					noCityText.setText(R.string.add_city_no_city);
				else
					noCityText.setText("");
			} else {
				// Clearing the search empties the grid instead of bringing the hot cities back.
				ceList = new ArrayList<CityEntity>();
				adCityAdapter.setData(ceList);
				adCityAdapter.notifyDataSetChanged();
				noCityText.setText(R.string.add_city_no_city);
			}
		}

	}

	class myOnclickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.EditText01) {
				if (isSearch) {
				}
			}
		}
	}

}
