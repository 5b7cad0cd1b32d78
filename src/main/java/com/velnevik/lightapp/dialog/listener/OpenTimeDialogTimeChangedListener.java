/*
 * Keeps the hour and minute from a time picker in one Calendar, first set by the constructor and
 * then on every change. Its date and seconds stay at creation time, and getCalendar returns that
 * same instance.
 */
package com.velnevik.lightapp.dialog.listener;

import android.widget.TimePicker;

import java.util.Calendar;

/**
 * <time>控件弹出框时间变化监听器
 */
public class OpenTimeDialogTimeChangedListener implements TimePicker.OnTimeChangedListener {
	Calendar calendar = Calendar.getInstance();
	
	public OpenTimeDialogTimeChangedListener(int hour, int minute) {
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
	}
	
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
	}

	public Calendar getCalendar() {
		return calendar;
	}
}
