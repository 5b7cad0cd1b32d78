package com.velnevik.ui.launcher;

/**
 * 桌面item数据(HashMap)使用的键的基类，扩展的键定义在子类中
 */
public class LauncherKeys {

}
