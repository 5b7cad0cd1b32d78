/*
 * Holds mutable static values shared across the app; none is final, so any code may reassign them.
 */
package com.velnevik.lightapp.common;

public class Constants {
	public static int ORIENTATION = 1;
	
	//判断如果有新版本 是否需要更新
	public static boolean  APK_NEED_UPDATE= false;

	//是否需要跟新静态资源
	public static boolean RESOURCE_NEED_UPDATE = false;
	
	public static String RESOURCE_VERSION ="";
}
