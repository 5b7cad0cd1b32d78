package com.velnevik.lightapp.data.entity.weather;

/**
 * <p>CityEntity.java</p>
 * 功能:城市信息数据实体类
 */
public class CityEntity {
	// 未选中
	public static int NOSELECTED_CITY = 0;
	// 选中
	public static int SELECTED_CITY = 1;
	// 自增id
	public int cc_id;
	// 城市代码
	public String cycode;
	// 城市名
	public String cyname;
	// 是否选中
	public int isSelected;
	// 父code
	public String pcode;
	// 城市ID
	public int cy_id;
	//是否为热门城市
	public int isHotCity;
}
