/*
 * Opens a file the user picked in a suitable app, or opens a folder in the app's own
 * FileDialogActivity. openFile compares the path's ending against named lists from JQFileEndings,
 * builds the matching Intent with JQOpenFiles and starts it. Archives go instead to
 * JQOpenCompressHelper, which extracts them and lists the result. A non-file, an unknown ending or
 * a missing app is reported in a long toast rather than thrown.
 */
package com.velnevik.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.velnevik.common.JQFileEndings;
import com.velnevik.ui.FileDialogActivity;
import com.velnevik.util.JQOpenFiles;

import java.io.File;

public class JQOpenFileHelper {
	/**
	 * Used both to start activities and to show toasts.
	 */
	private Context context;

	public JQOpenFileHelper(Context context) {
		this.context = context;
	}

	/**
	 * 当用户选择目录的时候执行一定的动作
	 */
	public void openDirectory(File dir, int selectionMode) {
		// A missing path or a plain file is ignored, and no message is shown.
		if (dir.exists() && dir.isDirectory()) {
			Intent intent = new Intent(context, FileDialogActivity.class);
			intent.putExtra("START_PATH", dir.getPath());
			// 设置类型为 文件
			intent.putExtra("CAN_SELECT_DIR", false);
			intent.putExtra("SELECTION_MODE", selectionMode);
			context.startActivity(intent);
		}
	}
	
	public void openDirectory(File dir){
		this.openDirectory(dir, 2);
	}

	/**
	 * 打开文件
	 */
	public void openFile(File file) {
		Log.d("OpenFileHelper", String.valueOf(file));
		// Folders and missing paths are refused here, because openDirectory is the entry point for
		// folders.
		if (file == null || !file.isFile()) {
			showMessage("对不起，这不是文件！");
			return;
		}
		String filePath = file.toString();
		try {
			// The lists are tried in this fixed order and the first match wins, so an ending found
			// in two lists opens with the earlier one. Matching ignores case and runs against the
			// whole path.
			if (checkEndsWithInStringArray(filePath, JQFileEndings.getFileEndingsByName("fileEndingImage"))) {
				Intent intent = JQOpenFiles.getImageFileIntent(file);
				context.startActivity(intent);
			} else if (checkEndsWithInStringArray(filePath, JQFileEndings.getFileEndingsByName("fileEndingWebText"))) {
				Intent intent = JQOpenFiles.getHtmlFileIntent(file);
				context.startActivity(intent);
			} else if (checkEndsWithInStringArray(filePath, JQFileEndings.getFileEndingsByName("fileEndingPackage"))) {
				Intent intent = JQOpenFiles.getApkFileIntent(file);
				context.startActivity(intent);
			} else if (checkEndsWithInStringArray(filePath, JQFileEndings.getFileEndingsByName("fileEndingAudio"))) {
				Intent intent = JQOpenFiles.getAudioFileIntent(file);
				context.startActivity(intent);
			} else if (checkEndsWithInStringArray(filePath, JQFileEndings.getFileEndingsByName("fileEndingVideo"))) {
				Intent intent = JQOpenFiles.getVideoFileIntent(file);
				context.startActivity(intent);
			} else if (checkEndsWithInStringArray(filePath, JQFileEndings.getFileEndingsByName("fileEndingText"))) {
				Intent intent = JQOpenFiles.getTextFileIntent(file);
				context.startActivity(intent);
			} else if (checkEndsWithInStringArray(filePath, JQFileEndings.getFileEndingsByName("fileEndingPdf"))) {
				Intent intent = JQOpenFiles.getPdfFileIntent(file);
				context.startActivity(intent);
			} else if (checkEndsWithInStringArray(filePath, JQFileEndings.getFileEndingsByName("fileEndingWord"))) {
				Intent intent = JQOpenFiles.getWordFileIntent(file);
				context.startActivity(intent);
			} else if (checkEndsWithInStringArray(filePath, JQFileEndings.getFileEndingsByName("fileEndingExcel"))) {
				Intent intent = JQOpenFiles.getExcelFileIntent(file);
				context.startActivity(intent);
			} else if (checkEndsWithInStringArray(filePath, JQFileEndings.getFileEndingsByName("fileEndingPPT"))) {
				Intent intent = JQOpenFiles.getPPTFileIntent(file);
				context.startActivity(intent);
			} else if(checkEndsWithInStringArray(filePath, JQFileEndings.getFileEndingsByName("fileEndingCompress"))) {
				// A null listener lets JQOpenCompressHelper show its own progress, error and
				// file-list dialogs.
				JQOpenCompressHelper.open(context, file, null, null);
			} else {
				showMessage("无法打开，请安装相应的软件！");
			}
		} catch (ActivityNotFoundException e) {
			// Reached when no installed app accepts the Intent. The user sees the same toast as
			// for an unknown ending.
			showMessage("无法打开，请安装相应的软件！");
		}
	}

	private void showMessage(String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns true when the path ends with any non-empty item, ignoring case. For example,
	 * "/sd/A.JPG" matches an item ".jpg". An empty path gives false without checking the items.
	 */
	private boolean checkEndsWithInStringArray(String fileName, String[] arr) {
		boolean result = false;
		if (!TextUtils.isEmpty(fileName)) {
			for (String item : arr) {
				if (!TextUtils.isEmpty(item)
						&& fileName.toLowerCase().endsWith(item.toLowerCase())) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
}
