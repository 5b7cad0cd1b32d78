package com.velnevik.ui.launcher;

/**
 * The constructor sets only title and icon. Other fields keep their defaults: enabled, zero badge,
 * no listener.
 */
public class LauncherItemData {
	public int iconId;// 图标资源ID
	public String title;// 标题
	public Object tag;// 自定义标记
	public boolean isShow4AppendingNew = false;// 是否用于在最后显示一个追加图标
	public boolean isDisable = false;// 是否不可用
	public int iconDisableId;// 针对isDisable状态的图标
	public int badgeNumber = 0;// 未读消息数量
	public OnLauncherItemClickListener onItemClickListener;

	public LauncherItemData(String title, int iconId) {
		super();
		this.iconId = iconId;
		this.title = title;
	}
}
