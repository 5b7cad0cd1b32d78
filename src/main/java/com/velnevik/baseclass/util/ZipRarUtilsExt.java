package com.velnevik.baseclass.util;

import com.velnevik.util.ZipRarUtils;

/**
 * Unzip with a chosen charset for the entry names.
 */
public class ZipRarUtilsExt {

	/**
	 * Like ZipRarUtils.unzip(zipPath, unzipDirectory), which always decodes names as GBK.
	 */
	public static void unzip(String zipPath, String unzipDirectory, String charset) throws Exception {
		ZipRarUtils.unzip(zipPath, unzipDirectory, charset);
	}
}
