/*
 * Keeps a first-use flag in the private "SYSTEM" preferences file. checkFirstUse reads it, and the
 * two save methods set it to false or back to true.
 */
package com.velnevik.lightapp.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferencesUtil {

	private static final String KEY_SYSTEM = "SYSTEM";
	private static final String KEY_APPLICATION = "APPLICATION";
	private static final String KEY_FIRSTUSE = "FIRSTUSE";

	public static  boolean checkFirstUse(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_SYSTEM, Context.MODE_PRIVATE);
		// A flag that was never written reads as true, so a fresh install counts as first use.
		return sharedPreferences.getBoolean(KEY_FIRSTUSE, true);
	}

	// 非第一次使用
	public static  boolean saveNotFirstUseFlag(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_SYSTEM, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_FIRSTUSE, false);
		// commit writes synchronously and returns whether the write succeeded, and that result is
		// passed on to the caller.
		return editor.commit();
	}

	// 保存是否是第一次使用
	public static boolean saveFirstUseFlag(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_SYSTEM, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_FIRSTUSE, true);
		return editor.commit();
	}



	
}
