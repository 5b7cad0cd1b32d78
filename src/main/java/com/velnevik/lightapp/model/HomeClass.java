/*
 * Holds the home page's launcher items and right-button items, an edit flag kept as text and the
 * edit callback name; both lists start empty, not null.
 */
package com.velnevik.lightapp.model;

import java.util.ArrayList;
import java.util.List;

public class HomeClass {
	public List<LauncherItem> itemList = new ArrayList<LauncherItem>();
	public String isEdit;
	public List<RightBtnItem> rbitemList = new ArrayList<RightBtnItem>();
	public String editCallback;
}
