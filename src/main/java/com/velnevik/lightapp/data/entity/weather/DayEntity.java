package com.velnevik.lightapp.data.entity.weather;

/**
 * <p>DayEntity.java</p>
 * @功能:天气数据实体类
 */

public class DayEntity {
	//周几
	public String week;
	//天气状况
	public String weather;
	//天气图标
	public String icon;
	//当天最高气温
	public String maxtemp;
}
