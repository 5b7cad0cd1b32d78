/*
 * One right-side button: icon names for its pressed and normal states plus a jsString value.
 */
package com.velnevik.lightapp.model;

public class RightBtnItem {
	public String press_icon;
	public String normal_icon;
	public String jsString;
}
