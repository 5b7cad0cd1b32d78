package com.velnevik.lightapp.model;

/**
 * 登陆界面的相关资源实体类
 *
 */
public class LoginClass {
	/**登陆回调名称*/
	public String loginCallbackName;
}
