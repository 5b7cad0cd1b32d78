/*
 * Static file helpers for the download code. The file operations first check that external storage
 * is available and that the path looks absolute, and throw RuntimeException otherwise, before
 * creating, testing, reading, writing, deleting or renaming. The download's config file is read
 * and written as java.util.Properties, detectPath creates missing directories and an empty file
 * before a write, and deleteFile falls back to a recursive directory delete when given a
 * directory. getFileSizeFriendly turns byte counts into the size text shown in the progress views.
 */
package com.velnevik.net.download;

import android.content.Context;
import android.text.TextUtils;

import com.velnevik.util.DeviceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadsFileUtils {
	/**
	 * One shared formatter in the default locale; getFileSizeFriendly sets its fraction digits to
	 * 2 on each call.
	 */
	private static NumberFormat mFileSizeNumberFormat = NumberFormat.getNumberInstance();

	/**
	 * 检测文件路径，当所有路径都不存在的时候新建文件夹和文件。
	 * 
	 * @param directoryName
	 * @param fileName
	 */
	private static File detectPath(String directoryName, String fileName) throws IOException {
		// Only this null case returns null; an existing directory or file is left untouched.
		if (directoryName == null || fileName == null) {
			return null;
		}

		File directory = new File(directoryName);
		if (!directory.exists()) {
			directory.mkdirs();
		}

		File file = new File(directoryName + File.separator + fileName);
		if (!file.exists()) {
			// createNewFile leaves an empty file, so later writers such as RandomAccessFile and
			// FileOutputStream open a file that already exists.
			file.createNewFile();
		}
		return file;
	}

	/**
	 * 检测文件路径，当所有路径都不存在的时候新建文件夹和文件。<br>
	 * <li>注意：<br>
	 * 在检测时请使用绝对路径，例如："/mnt/sdcard/文件夹/文件名.扩展名"；
	 * 
	 * @param context
	 *            上下文对象
	 * @param filePath
	 *            文件路径
	 */
	public static File detectPath(Context context, String filePath) throws IOException, RuntimeException {
		if (!DeviceUtils.checkSDCard()) {
			throw new RuntimeException("sdcard is unavailable");
		}

		if (!isFilePath(filePath)) {
			throw new RuntimeException("It is not valid file path: " + filePath);
		}

		// Directory Name
		String directoryName = null;
		// File Name
		String fileName = null;

		// Splits at the last separator, e.g. /mnt/sdcard/dl/a.apk.td gives directory
		// /mnt/sdcard/dl and name a.apk.td; isFilePath requires a slash, so on Android the index
		// is not -1.
		int index = filePath.lastIndexOf(File.separator);

		fileName = filePath.substring(index + File.separator.length());
		directoryName = filePath.substring(0, index);

		return detectPath(directoryName, fileName);
	}

	public static boolean isExistsFile(Context context, String filePath) throws RuntimeException {
		if (!DeviceUtils.checkSDCard()) {
			throw new RuntimeException("sdcard is unavailable");
		}

		if (!isFilePath(filePath)) {
			throw new RuntimeException("It is not valid file path: " + filePath);
		}

		File file = new File(filePath);
		return file.exists();
	}

	public static boolean write(Context context, String filePath, Properties content, String comment) throws FileNotFoundException,
			IOException, RuntimeException {
		// detectPath both validates the path and creates it, so writing a new cfg file needs no
		// separate create step.
		File file = detectPath(context, filePath);
		if (file == null) {
			return false;
		}
		FileOutputStream out = new FileOutputStream(filePath);
		try {
			// Properties.store writes ISO 8859-1 with escapes for other characters, and the
			// comment becomes a # header line.
			content.store(out, comment);
		} finally {
			out.close();
		}
		return true;
	}

	public static Properties read(Context context, String filePath) throws FileNotFoundException, IOException, RuntimeException {
		if (!DeviceUtils.checkSDCard()) {
			throw new RuntimeException("Sdcard is unavailable");
		}

		if (!isFilePath(filePath)) {
			throw new RuntimeException("It is not valid file path: " + filePath);
		}

		Properties properties = new Properties();
		FileInputStream in = new FileInputStream(filePath);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return properties;
	}

	public static boolean deleteFile(Context context, String filePath) throws RuntimeException {
		if (!DeviceUtils.checkSDCard()) {
			throw new RuntimeException("sdcard is unavailable");
		}

		if (!isFilePath(filePath)) {
			throw new RuntimeException("It is not valid file path: " + filePath);
		}

		File file = new File(filePath);
		if (!file.exists()) {
			return false;
		}

		if (file.isFile()) {
			// Returns true once deletion of a file is attempted, whether or not delete succeeded.
			file.delete();
			return true;
		}

		return deleteDirectory(context, filePath);
	}

	/**
	 * 删除文件夹，包括里面的所有子文件夹和文件
	 * 
	 * @param directory
	 *            文件夹路径
	 */
	private static boolean deleteDirectory(Context context, String directory) {
		// 如果dir不以文件分隔符结尾，自动添加文件分隔符
		if (!directory.endsWith(File.separator)) {
			directory = directory + File.separator;
		}

		File dirFile = new File(directory);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}
		boolean flag = true;
		// 删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		// Stops at the first child whose deletion fails and then keeps the directory itself, so
		// one failing nested directory makes the whole call return false.
		for (int i = 0; i < files.length; i++) {
			// 删除子文件
			if (files[i].isFile()) {
				flag = deleteFile(context, files[i].getAbsolutePath());
				if (!flag)
					break;
			} // 删除子目录
			else {
				flag = deleteDirectory(context, files[i].getAbsolutePath());
				if (!flag)
					break;
			}
		}
		if (!flag)
			return false;
		// 删除当前目录
		if (dirFile.delete()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean fileRename(Context context, String strOld, String strNew) throws RuntimeException {
		if (!DeviceUtils.checkSDCard()) {
			throw new RuntimeException("sdcard is unavailable");
		}

		if (!isFilePath(strOld)) {
			throw new RuntimeException("It is not valid file path: " + strOld);
		}

		if (!isFilePath(strNew)) {
			throw new RuntimeException("It is not valid file path: " + strNew);
		}

		File old = new File(strOld);
		File newFile = new File(strNew);
		// renameTo's result is returned as is; when it is false the temp file keeps its old name.
		return old.renameTo(newFile);
	}

	/**
	 * 是否是文件路径
	 * 
	 * @param strPath
	 *            被检查的路径
	 */
	public static boolean isFilePath(String strPath) {
		if (TextUtils.isEmpty(strPath)) {
			return false;
		}

		// Double slashes are collapsed and whitespace trimmed only for this check; callers keep
		// using the string they passed.
		strPath = strPath.replaceAll("//", "/");
		strPath = strPath.trim();

		Pattern p = null;
		Matcher m = null;
		boolean b = false;
		// Accepts an optional leading letter, slash or // prefix and colon, then a slash and at
		// least one more character: /mnt/sdcard/a.apk and C:/a pass, while a.apk fails because no
		// slash follows.
		p = Pattern.compile("(^//.|^/|^[a-zA-Z])?:?/.+(/$)?");
		m = p.matcher(strPath);
		b = m.matches();
		return b;
	}

	public static String getFileSizeFriendly(long downloadLength) {
		String unit = "bytes";
		double count = downloadLength;
		mFileSizeNumberFormat.setMaximumFractionDigits(2);

		// Example: 1536 gives 1.5 KB, 5242880 gives 5 MB, and 500 stays 500 bytes; the bounds are
		// int products, which fit because 1024 cubed is below Integer.MAX_VALUE.
		if (downloadLength >= 1024 && downloadLength < 1024 * 1024) {
			count = (double) downloadLength / 1024;
			unit = "KB";
		} else if (downloadLength >= 1024 * 1024 && downloadLength < 1024 * 1024 * 1024) {
			count = (double) downloadLength / (1024 * 1024);
			unit = "MB";
		} else if (downloadLength >= 1024 * 1024 * 1024) {
			count = (double) downloadLength / (1024 * 1024 * 1024);
			unit = "GB";
		}

		return mFileSizeNumberFormat.format(count) + " " + unit;
	}
}
