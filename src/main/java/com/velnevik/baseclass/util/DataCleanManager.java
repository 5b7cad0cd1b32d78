package com.velnevik.baseclass.util;

import android.content.Context;

import com.velnevik.lightapp.util.JQGlobalObjectUtil;
import com.velnevik.util.JQFileUtils;

import java.io.File;

/**
 * Wipes the app's local data.
 */
public class DataCleanManager {

	/**
	 * Empties the app's preferences and global store, the internal cache, external cache, databases,
	 * shared_prefs and files folders, then deletes each given path (file or folder) completely.
	 * Missing paths are skipped.
	 */
	public static void cleanApplicationData(Context context, String... paths) {
		File dataDir = context.getFilesDir().getParentFile();
		File[] prefs = new File(dataDir, "shared_prefs").listFiles();
		if (prefs != null) {
			for (File pref : prefs) {
				// the open preferences keep their values in memory until cleared
				context.getSharedPreferences(pref.getName().replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
			}
		}
		JQGlobalObjectUtil.getInst(context).removeAll();
		deleteContents(context.getCacheDir());
		deleteContents(context.getExternalCacheDir());
		deleteContents(new File(dataDir, "databases"));
		deleteContents(new File(dataDir, "shared_prefs"));
		deleteContents(context.getFilesDir());
		if (paths != null) {
			for (String path : paths) {
				if (path != null) {
					JQFileUtils.delete(path);
				}
			}
		}
	}

	private static void deleteContents(File dir) {
		if (dir == null) {
			return;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				JQFileUtils.delete(child.getPath());
			}
		}
	}
}
