/*
 * Opens a file or directory with a suitable activity. openDirectory starts FileDialogActivity at a
 * directory. openFile tests the full path against groups of file endings in a fixed order and
 * starts an intent for the first group that matches. Package files are sent to the installer
 * through a content or file URI, chosen by Android version, and compressed files go to
 * JQOpenCompressHelper. When no handler is found, a short toast is shown through the context given
 * to the constructor.
 */
package com.velnevik.lightapp.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.velnevik.common.JQFileEndings;
import com.velnevik.helper.JQOpenCompressHelper;
import com.velnevik.ui.FileDialogActivity;
import com.velnevik.util.JQOpenFiles;

import java.io.File;
import java.util.List;

public class JQOpenFileHelper
{

	private Context context;

	public JQOpenFileHelper(Context context)
	{
		this.context = context;
	}

	public void openDirectory(File file, int selectionMode)
	{
		// A path that is missing or is not a directory is ignored, with no message.
		if (file.exists() && file.isDirectory())
		{
			Intent intent = new Intent(context, FileDialogActivity.class);
			intent.putExtra("START_PATH", file.getPath());
			intent.putExtra("CAN_SELECT_DIR", false);
			intent.putExtra("SELECTION_MODE", selectionMode);
			context.startActivity(intent);
		}
	}

	public void openDirectory(File file)
	{
		openDirectory(file, 2);
	}

	public void openFile(final Context context,final File file)
	{
		Log.d("OpenFileHelper", String.valueOf(file));

		// Null, or anything that is not a regular file (a directory or a missing path), gets the
		// not-a-file toast.
		if (file != null && file.isFile())
		{
			String toExt = file.toString();
			try
			{
				Intent intent = null;
				// Groups are tested in this order and the first match wins, so an ending listed in
				// two groups is handled by the earlier one.
				if (checkEndsWithInStringArray(toExt,
						JQFileEndings.getFileEndingsByName("fileEndingImage")))
				{
					intent = JQOpenFiles.getImageFileIntent(file);
					// Most branches start through the constructor's context, while the package
					// branch uses the context argument.
					this.context.startActivity(intent);
				} else if (checkEndsWithInStringArray(toExt,
						JQFileEndings.getFileEndingsByName("fileEndingWebText")))
				{
					intent = JQOpenFiles.getHtmlFileIntent(file);
					this.context.startActivity(intent);
				} else if (checkEndsWithInStringArray(toExt,
						JQFileEndings.getFileEndingsByName("fileEndingPackage")))
				{
					if(!file.exists()){
						Toast.makeText(context,"安装的apk文件不存在",Toast.LENGTH_SHORT);
						return;
					}
					Intent installIntent = new Intent(Intent.ACTION_VIEW);
					installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Uri data =null;
					Log.e("info","包名"+context.getPackageName());
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
						data = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
						installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						installIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}else{
						data = Uri.fromFile(file);
					}
					installIntent.setDataAndType(data, "application/vnd.android.package-archive");
					PackageManager pm = context.getPackageManager();
					// Starts the installer only if some activity can handle the intent. Otherwise
					// nothing happens and no message is shown.
					List<ResolveInfo> list = pm.queryIntentActivities(installIntent, 0);
					if (list.size() > 0)
					{
						context.startActivity(installIntent);
					}

				} else if (checkEndsWithInStringArray(toExt, JQFileEndings.getFileEndingsByName("fileEndingAudio")))
				{
					intent = JQOpenFiles.getAudioFileIntent(file);
					this.context.startActivity(intent);
				} else if (checkEndsWithInStringArray(toExt,
						JQFileEndings.getFileEndingsByName("fileEndingVideo")))
				{
					intent = JQOpenFiles.getVideoFileIntent(file);
					this.context.startActivity(intent);
				} else if (checkEndsWithInStringArray(toExt,
						JQFileEndings.getFileEndingsByName("fileEndingText")))
				{
					intent = JQOpenFiles.getTextFileIntent(file);
					this.context.startActivity(intent);
				} else if (checkEndsWithInStringArray(toExt,
						JQFileEndings.getFileEndingsByName("fileEndingPdf")))
				{
					intent = JQOpenFiles.getPdfFileIntent(file);
					this.context.startActivity(intent);
				} else if (checkEndsWithInStringArray(toExt,
						JQFileEndings.getFileEndingsByName("fileEndingWord")))
				{
					intent = JQOpenFiles.getWordFileIntent(file);
					this.context.startActivity(intent);
				} else if (checkEndsWithInStringArray(toExt,
						JQFileEndings.getFileEndingsByName("fileEndingExcel")))
				{
					intent = JQOpenFiles.getExcelFileIntent(file);
					this.context.startActivity(intent);
				} else if (checkEndsWithInStringArray(toExt,
						JQFileEndings.getFileEndingsByName("fileEndingPPT")))
				{
					intent = JQOpenFiles.getPPTFileIntent(file);
					this.context.startActivity(intent);
				} else if (checkEndsWithInStringArray(toExt,
						JQFileEndings.getFileEndingsByName("fileEndingCompress")))
				{
					JQOpenCompressHelper.open(this.context, file, null, null);
				} else
				{
					showMessage("无法打开，请安装相应的软件！");
				}
			}
			catch (ActivityNotFoundException ex){
				showMessage("无法打开，请安装相应的软件！");
			}

		} else
		{
			showMessage("对不起，这不是文件！");
		}
	}

	private void showMessage(String message)
	{
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Case-insensitive suffix test on the whole path. It returns false for an empty path and skips
	 * empty endings. Example: an ending "pdf" matches "/x/Report.PDF", and also "/x/notapdf",
	 * since this check needs no dot.
	 */
	private boolean checkEndsWithInStringArray(String toExt, String[] fileEndings)
	{
		if (TextUtils.isEmpty(toExt))
		{
			return false;
		}
		for (String ending : fileEndings)
		{
			if (TextUtils.isEmpty(ending))
			{
				continue;
			}
			if (toExt.toLowerCase().endsWith(ending.toLowerCase()))
			{
				return true;
			}
		}
		return false;
	}
}
