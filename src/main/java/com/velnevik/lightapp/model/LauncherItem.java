/*
 * One launcher tile, with every value kept as a string, size and message count included.
 */
package com.velnevik.lightapp.model;

public class LauncherItem {
	public String type;
	public String icon;
	public String title1;
	public String bottomTitle;
	public String messageNum;
	public String size;
	public String jsString;
}
