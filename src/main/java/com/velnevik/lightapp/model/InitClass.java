/*
 * Holds the values that InitParser reads from init.xml: resource version, update URL, and the
 * index and login page sources. Every field starts null and stays null when its tag is missing
 * from the file.
 */
package com.velnevik.lightapp.model;

/**
 * Init.xml文件中的分类类型
 */
public class InitClass {
	private String resVersion = null;
	private LayoutSourceClass indexPage = null;
	private LayoutSourceClass loginPage = null;
	private String updateUrl = null;
	
	public String getResVersion() {
		return resVersion;
	}
	public void setResVersion(String resVersion) {
		this.resVersion = resVersion;
	}
	public LayoutSourceClass getIndexPage() {
		return indexPage;
	}
	public void setIndexPage(LayoutSourceClass indexPage) {
		this.indexPage = indexPage;
	}
	public String getUpdateUrl() {
		return updateUrl;
	}
	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}
	public LayoutSourceClass getLoginPage() {
		return loginPage;
	}
	public void setLoginPage(LayoutSourceClass loginPage) {
		this.loginPage = loginPage;
	}
}
