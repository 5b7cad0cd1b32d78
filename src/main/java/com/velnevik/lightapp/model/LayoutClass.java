/*
 * Groups the parsed layout: home page, login page, page background and the list of web entries.
 * Unlike HomeClass, these fields start null, so a getter returns null for any part that was never
 * set.
 */
package com.velnevik.lightapp.model;

import java.util.List;

public class LayoutClass {
	private HomeClass homeClass;
	private LoginClass loginClass;
	private PageBackgroundClass pageBackground;
	private List<WebClass> webList;
	public PageBackgroundClass getPageBackground() {
		return pageBackground;
	}
	public void setPageBackground(PageBackgroundClass pageBackground) {
		this.pageBackground = pageBackground;
	}
	public List<WebClass> getWebList() {
		return webList;
	}
	public void setWebList(List<WebClass> webList) {
		this.webList = webList;
	}
	public LoginClass getLoginClass() {
		return loginClass;
	}
	public void setLoginClass(LoginClass loginClass) {
		this.loginClass = loginClass;
	}
	public HomeClass getHomeClass() {
		return homeClass;
	}
	public void setHomeClass(HomeClass homeClass) {
		this.homeClass = homeClass;
	}
}
