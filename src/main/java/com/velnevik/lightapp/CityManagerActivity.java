/*
 * Manages the stored cities. The grid shows each city's saved weather plus one trailing empty
 * slot, a long press switches the adapter to edit state, and the edit-labelled button refreshes
 * the weather of every selected city. The refresh sends requests through WeatherUtil, which report
 * back to mHandler. The handler counts successes against cityNum; when all have arrived, or as
 * soon as one fails, it dismisses the progress dialog and reloads from the database. Back first
 * closes the dialog, then leaves edit state, and only then leaves the screen.
 */
package com.velnevik.lightapp;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velnevik.common.JQObjectStores;
import com.velnevik.lightapp.adapter.CityAdapter;
import com.velnevik.lightapp.db.WeatherDao;
import com.velnevik.lightapp.db.WeatherInfo;
import com.velnevik.lightapp.util.SharePreferencesUtils;
import com.velnevik.lightapp.util.WeatherUtil;

import java.util.List;

public class CityManagerActivity extends BaseActivity implements
		AdapterView.OnItemLongClickListener {

	/**
	 * Successes counted in the current refresh; the handler compares this with cityNum.
	 */
	private int updateCityCount = 0;
	private int cityNum = 0;
	private Handler mHandler;
	private Animation deleteAnimation;
	private int itemPosition;
	/**
	 * Set by AddCityActivity after a city is added and consumed in onResume.
	 */
	public static boolean isaddCity = false;
	ProgressDialog myDialog;
	public GridView gridView;
	private CityAdapter cityAdapter;
	List<WeatherInfo> wiList;
	private ImageButton gobackbtn;
	private TextView editBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.city_manager_activity);

		initBackGround();
		cityAdapter = new CityAdapter(this);
		initViews();
		initData();
	}

	private void initViews() {
		gridView = (GridView) findViewById(R.id.city_gv_citylist);
		gridView.setAdapter(cityAdapter);
		gridView.setOnItemLongClickListener(this);
		editBtn = (TextView) findViewById(R.id.weather_btn_edit);
		editBtn.setOnClickListener(new myOnclickListener());
		gobackbtn = (ImageButton) findViewById(R.id.weather_ib_goback);
		gobackbtn.setOnClickListener(new myOnclickListener());
		// Created on the main thread from onCreate, so handleMessage runs there and may touch the
		// dialog and views.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					updateCityCount++;
					// With 3 cities, the third success message shows the success toast, resets the
					// count, closes the dialog and reloads.
					if (cityNum == updateCityCount) {
						updateCityCount = 0;
						Toast.makeText(CityManagerActivity.this, "天气更新成功！！",
								Toast.LENGTH_LONG).show();
						myDialog.dismiss();
						initData();
					}
				} else if (msg.what == 0) {
					Toast.makeText(CityManagerActivity.this, "部分天气信息获取失败！！",
							Toast.LENGTH_SHORT).show();
					myDialog.dismiss();
					initData();
				}
			}

		};
	}

	public void initData() {
		WeatherDao weatherDao = new WeatherDao(CityManagerActivity.this);
		wiList = weatherDao.getWeatherInfoList();
		// A trailing null slot is added while fewer than 9 cities are stored, so the adapter must
		// accept a null item; at 9 none is added, nor in the edit state, which draws every entry
		// as a city.
		if (wiList.size() < 9 && !cityAdapter.isEditState)
			wiList.add(null);
		weatherDao.close();
		cityAdapter.setData(wiList);
		cityAdapter.notifyDataSetChanged();
	}

	public void updateWeatherMessage() {
		// The dialog is indeterminate and cancelable; with no selected cities no request is sent,
		// so only back or a cancel closes it.
		myDialog = ProgressDialog.show(this, "更新天气", "更新数据中...", true, true);
		/**
		 * 天气更新请求
		 */
		WeatherDao weatherDao = new WeatherDao(CityManagerActivity.this);
		List<String> cityCodeList = weatherDao.getSelectedCityCodeList();
		weatherDao.close();
		// cityNum is the city count: of the two requests per city, with 1 and 0 as the second
		// argument, only the current-temperature one (0) reports to mHandler.
		cityNum = cityCodeList.size();
		// A refresh that ended on a failed request leaves its count behind; each refresh counts
		// anew.
		updateCityCount = 0;
		for (String cityCode : cityCodeList) {
			new WeatherUtil(CityManagerActivity.this, mHandler)
					.requestWeatherInfo(cityCode, 1);
			new WeatherUtil(CityManagerActivity.this, mHandler)
					.requestWeatherInfo(cityCode, 0);
		}
	}

	@Override
	public void onBackPressed() {
		if (myDialog != null && myDialog.isShowing()) {
			myDialog.dismiss();
		} else {
			if (cityAdapter.isEditState) {
				cityAdapter.isEditState = false;
				initData();
			} else
				super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads only after a city was added, then clears the flag so later resumes don't reload.
		if (isaddCity) {
			initData();
			isaddCity = false;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// In edit state the list is reloaded without the trailing empty slot; returning false
		// leaves the long press unconsumed.
		cityAdapter.isEditState = true;
		WeatherDao weatherDao = new WeatherDao(this);
		wiList = weatherDao.getWeatherInfoList();
		weatherDao.close();
		cityAdapter.setData(wiList);
		cityAdapter.notifyDataSetChanged();
		return false;
	}

	/**
	 * View.setBackground needs API level 16, hence the NewApi suppression.
	 */
	@SuppressLint("NewApi")
	public void initBackGround() {
		String backgroundImage = SharePreferencesUtils.getStringValue(
				this, "backgroudImage");
		// The stored name is also put into JQObjectStores under the same key, even when it is
		// null.
		JQObjectStores.getInst().putObject("backgroudImage", backgroundImage);
		if (backgroundImage != null) {
			Drawable d = BitmapDrawable
					.createFromPath(FilePath.path + "/" + backgroundImage);
			if (d != null) {
				findViewById(R.id.city_manager_lay).setBackground(d);
			}
		}
	}

	class myOnclickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The weather_btn_edit view starts a weather refresh, not edit mode; the back image
			// button behaves like the back key.
			if (v.getId() == R.id.weather_btn_edit) {
				updateWeatherMessage();
			} else if (v.getId() == R.id.weather_ib_goback) {
				onBackPressed();
			}
		}
	}

}
