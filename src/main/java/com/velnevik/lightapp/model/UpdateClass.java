/*
 * Holds the result of an update check: whether the update is forced, plus a version and an update
 * link each for the client and for the resources. Every value, the force flag included, is a plain
 * string, so callers compare or parse it themselves. Fields never set stay null.
 */
package com.velnevik.lightapp.model;

/**
 * 升级检查信息实体类
 */
public class UpdateClass {
	/**
	 * Kept as text, so the caller decides which values count as forced.
	 */
	private String forceUpdate;		//是否强制更新
	private String clientVersion;		//客户端版本
	private String clientUpdateUrl;	//客户端更新链接
	private String resourceVersion;	//资源版本
	private String resourceUpdateUrl;	//资源更新链接
	public String getForceUpdate() {
		return forceUpdate;
	}
	public void setForceUpdate(String forceUpdate) {
		this.forceUpdate = forceUpdate;
	}
	public String getClientVersion() {
		return clientVersion;
	}
	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}
	public String getClientUpdateUrl() {
		return clientUpdateUrl;
	}
	public void setClientUpdateUrl(String clientUpdateUrl) {
		this.clientUpdateUrl = clientUpdateUrl;
	}
	public String getResourceVersion() {
		return resourceVersion;
	}
	public void setResourceVersion(String resourceVersion) {
		this.resourceVersion = resourceVersion;
	}
	public String getResourceUpdateUrl() {
		return resourceUpdateUrl;
	}
	public void setResourceUpdateUrl(String resourceUpdateUrl) {
		this.resourceUpdateUrl = resourceUpdateUrl;
	}
	
}
