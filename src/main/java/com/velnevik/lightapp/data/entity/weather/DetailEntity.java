package com.velnevik.lightapp.data.entity.weather;

/**
 * <p>DetailEntity.java</p>
 * @功能:日常天气预报数据实体类
 */

public class DetailEntity {
	//城市
	public String city;
	//天气状况
	public String weather;
	//温度
	public String temp;
	//风向
	public String wind;
	//穿衣建议
	public String dress;
	//天气状况图标
	public String icon;
}
