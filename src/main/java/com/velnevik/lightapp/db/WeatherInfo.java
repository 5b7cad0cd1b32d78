package com.velnevik.lightapp.db;

public class WeatherInfo {
	public int w_id;//主键ID
	public String cycode;//所属城市代码
	public String detailed;//气温和降水等其他信息（格式是json的字符串）
	public String day1,day2,day3;//未来3天的天气信息（格式是json的字符串）
	public String life;//生活指数（格式是json的字符串）
	public String currentTemp;//当前实时温度
	public String uptime;
}
