/*
 * Decides whether a server version is newer than the installed one and downloads the update,
 * optionally after a confirmation dialog. checkUpdate turns dotted versions into comparable
 * numbers. update then either shows the dialog, whose confirm button starts the download, or
 * starts the download at once. An interruptable DownloadManager, which destroy() can stop, opens
 * the installer for the finished file. Otherwise a JQHttpDownloader saves into saveFolder under
 * the URL's file name.
 */
package com.velnevik.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.velnevik.lightapp.update.JQHttpDownloader;
import com.velnevik.net.download.DownloadManager;
import com.velnevik.ui.JQCustomDialog;
import com.velnevik.util.JQOpenFiles;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JQUpdateHelper {
	/** Three or four dotted numbers of up to four digits each, such as "1.2.10" or "3.0.5.1". */
	private static final Pattern VERSION = Pattern.compile("[0-9]{1,4}(\\.[0-9]{1,4}){2,3}");

	private Context context;
	
	private DownloadManager mDownloader;
	
	private String message;
	
	private String confirmButtonText;
	
	private String cancelButtonText;

	public JQUpdateHelper(Context context) {
		this.context = context;
	}
	
	/**
	 * Uses find, so text around the version is allowed: "v1.2.10-beta" passes, and "1.2" does not.
	 */
	private boolean checkVersion(String version) {
		Matcher m = VERSION.matcher(version);
		if (m.find()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false when either version has no dotted number, before parseVersion runs, because
	 * parseVersion needs a match.
	 */
	public boolean checkUpdate(String serverVersion, String currentVersion) {
		// Compares padded numbers, not strings. "1.2.10" gives 1000200100000 and "1.2.9" gives
		// 1000200090000, so 10 ranks above 9.
		return checkVersion(serverVersion)
				&& checkVersion(currentVersion)
				&& parseVersion(serverVersion) > parseVersion(currentVersion);
	}

	/**
	 * Defaults to a download that cannot be interrupted, shown after a confirmation dialog.
	 */
	public void update(String downloadUrl, String saveFolder, DialogInterface.OnClickListener onCancelListener) {
		update(downloadUrl, saveFolder, false, onCancelListener);
	}

	public void update(String downloadUrl, String saveFolder, boolean downloadInterruptable, DialogInterface.OnClickListener onCancelListener) {
		update(downloadUrl, saveFolder, downloadInterruptable, true, onCancelListener);
	}

	public void update(final String downloadUrl, final String saveFolder,
			final boolean downloadInterruptable, boolean showDialogBeforeDownload, DialogInterface.OnClickListener onCancelListener) {
		// Empty or null arguments throw NullPointerException here, before any dialog is shown.
		if (TextUtils.isEmpty(saveFolder) || TextUtils.isEmpty(downloadUrl)) {
			throw new NullPointerException(
					"Parameters saveFolder and downloadUrl can not be empty!");
		}
		if (showDialogBeforeDownload) {
			// The dialog texts are the ones stored by the setters. The cancel listener goes
			// straight to the dialog.
			JQCustomDialog.getInst().showUpdateConfirmDialog(this.context, this.message, this.confirmButtonText, this.cancelButtonText,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startDownload(downloadUrl, saveFolder,
									downloadInterruptable);
						}
					}, onCancelListener);
		} else {
			startDownload(downloadUrl, saveFolder, downloadInterruptable);
		}
	}

	private void startDownload(String downloadUrl, String saveFolder,
			boolean downloadInterruptable) {
		// Only this path keeps a downloader that destroy() can stop, and it opens the installer
		// once a file path comes back.
		if (downloadInterruptable) {
			// Each interruptable download replaces the stored downloader, so destroy() only
			// reaches the latest one.
			mDownloader = new DownloadManager(context, true);
			mDownloader
					.setDownloadCompleteListener(new DownloadManager.OnDownloadCompleteListener() {
						@Override
						public void onDownloadCompleted(String filePath) {
							// An empty path means no file arrived, so the installer is not opened.
							if (!TextUtils.isEmpty(filePath)) {
								Intent intent = JQOpenFiles
										.getApkFileIntent(new File(filePath));
								context.startActivity(intent);
							}
						}
					});
			mDownloader.startDownload(downloadUrl, saveFolder);
		} else {
			JQHttpDownloader downloader = new JQHttpDownloader(context);
			String saveFilename = "";
			// Adds '/' only when it is missing, so "/sd/up" and "/sd/up/" both give
			// "/sd/up/app.apk" for a URL ending in "app.apk".
			if (!saveFolder.endsWith("/")) {
				saveFilename = saveFolder + "/"
						+ getFileNameFromUrl(downloadUrl);
			} else {
				saveFilename = saveFolder + getFileNameFromUrl(downloadUrl);
			}
			File file = new File(saveFilename);
			// An earlier copy with the same name is deleted before the download starts.
			if (file.exists()) {
				file.delete();
			}
			downloader.downloadFile(downloadUrl, saveFilename, true);
		}
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * Sets the text of the confirm button.
	 */
	public void setCertainButtonText(String text) {
		this.confirmButtonText = text;
	}
	
	public void setCancelButtonText(String text) {
		this.cancelButtonText = text;
	}

	/**
	 * Only an interruptable download can be stopped here. The other path keeps no reference, so
	 * this call does not affect it.
	 */
	public void destroy() {
		if (mDownloader != null) {
			mDownloader.stop();
		}
	}

	private String getFileNameFromUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return "jq_file.tmp";
		}
		// The last path segment, without any query string, becomes the file name.
		int end = url.indexOf("?") == -1 ? url.length() : url.indexOf("?");
		return url.substring(url.lastIndexOf("/", end) + 1, end);
	}

	/**
	 * Takes the dotted numbers checkVersion found, with a fourth part if there is one (else 0),
	 * left-pads each part to four digits and joins them: "v1.2.10" becomes "0001000200100000",
	 * which parses to 1000200100000.
	 */
	private long parseVersion(String version) {
		String strVer = "";
		Matcher m = VERSION.matcher(version);
		// checkVersion must already have passed, because group() throws IllegalStateException when
		// there is no match.
		m.find();
		// Appending ".0" gives a three-part version its fourth part. A four-part version gets a
		// fifth part, which the loops ignore. Four parts of four digits make at most 16 digits,
		// which fits in a long.
		String[] parts = (m.group() + ".0").split("\\.");
		for (int i = 0; i < 4; i++) {
			String s = parts[i];
			while (s.length() < 4) {
				s = "0" + s;
			}
			parts[i] = s;
		}
		for (int i = 0; i < 4; i++) {
			strVer += parts[i];
		}
		return Long.parseLong(strVer);
	}
}
