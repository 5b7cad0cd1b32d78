/*
 * Returns the attachments folder under FilePath.path, inserting File.separator only when the path
 * lacks a trailing "/", so "/data/app/" and "/data/app" both give "/data/app/attachments".
 */
package com.velnevik.baseclass.util;

import android.content.Context;

import com.velnevik.lightapp.FilePath;

import java.io.File;

/**
 * 目录文件辅助类
 * @tag FileUtil.java
 */
public class FileUtil {
	
	/**
	 * 获取文件保存的路径
	 * @param context
	 * @return String
	 */
	public static String getSaveFilePath(Context context) {
		String file = "";
		if(FilePath.path.endsWith("/")){
			file = FilePath.path + "attachments";
		}else{
			file = FilePath.path + File.separator + "attachments";
		}
		return file;
	}
}
