package com.velnevik.lightapp.ui.wheelview;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.velnevik.lightapp.MainActivity;
import com.velnevik.lightapp.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * <date>控件弹出框：年、月、日三个滚轮，确定后把所选日期回调给页面
 */
public class DateDialog_Ext {

	private static final int START_YEAR = 1900;
	private static final int END_YEAR = 2100;
	private static final String DEFAULT_FORMAT = "yyyy-MM-dd";

	private final Context context;

	public DateDialog_Ext(Context context) {
		this.context = context;
	}

	/**
	 * 弹出日期选择框
	 * @param initial 初始日期
	 * @param format 日期格式，为空时使用 yyyy-MM-dd
	 * @param host 接收结果的 MainActivity
	 * @param webView 发起请求的 WebView
	 * @param callback 页面的 js 回调函数名
	 */
	public void showDateTimePicker(Calendar initial, final String format, final MainActivity host, final WebView webView, final String callback) {
		final int initYear = initial.get(Calendar.YEAR);
		final int minYear = Math.min(START_YEAR, initYear);
		int maxYear = Math.max(END_YEAR, initYear);

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.time_layout);

		TextView title = (TextView) dialog.findViewById(R.id.timePicker_title);
		title.setText(R.string.dialog_title_please_choice_date);

		final WheelView wvYear = (WheelView) dialog.findViewById(R.id.year);
		wvYear.setAdapter(new NumericWheelAdapter(minYear, maxYear));
		wvYear.setCurrentItem(initYear - minYear);

		final WheelView wvMonth = (WheelView) dialog.findViewById(R.id.month);
		wvMonth.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
		wvMonth.setCyclic(true);
		wvMonth.setCurrentItem(initial.get(Calendar.MONTH));

		final WheelView wvDay = (WheelView) dialog.findViewById(R.id.day);
		wvDay.setCyclic(true);
		wvDay.setAdapter(new NumericWheelAdapter(1, initial.getActualMaximum(Calendar.DAY_OF_MONTH), "%02d"));
		wvDay.setCurrentItem(initial.get(Calendar.DAY_OF_MONTH) - 1);

		// 年或月变化时，日的数量随之变化
		OnWheelChangedListener dayCountListener = new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				Calendar calendar = Calendar.getInstance();
				calendar.clear();
				calendar.set(minYear + wvYear.getCurrentItem(), wvMonth.getCurrentItem(), 1);
				int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				if (wvDay.getAdapter().getItemsCount() != days) {
					int day = Math.min(wvDay.getCurrentItem(), days - 1);
					wvDay.setAdapter(new NumericWheelAdapter(1, days, "%02d"));
					wvDay.setCurrentItem(day);
				}
			}
		};
		wvYear.addChangingListener(dayCountListener);
		wvMonth.addChangingListener(dayCountListener);

		Button btnSure = (Button) dialog.findViewById(R.id.btn_datetime_sure);
		btnSure.setOnClickListener(new View.OnClickListener() {

			@Override
			@SuppressLint("SimpleDateFormat")
			public void onClick(View v) {
				Calendar calendar = Calendar.getInstance();
				calendar.clear();
				calendar.set(minYear + wvYear.getCurrentItem(), wvMonth.getCurrentItem(), wvDay.getCurrentItem() + 1);
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DEFAULT_FORMAT);
				if (format != null && format.length() > 0) {
					simpleDateFormat.applyLocalizedPattern(format);
				}
				String date = simpleDateFormat.format(calendar.getTime());
				dialog.dismiss();
				host.openDateDialogCallBack(webView, callback, date);
			}
		});

		Button btnCancel = (Button) dialog.findViewById(R.id.btn_datetime_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
