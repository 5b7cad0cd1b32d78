/*
 * Keeps one process-wide CameraHelper in a static field so the WebView, photo path and callback
 * string outlast the trip to the camera app. init must run before getOpenCameraIntent or any
 * static getter, since each one dereferences cameraHelper.
 */
package com.velnevik.lightapp.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.velnevik.util.JQFileUtils;

import java.io.File;

public class CameraHelper {
	private WebView webView;
	private String photoPath; //照片路径
	private String webCallback;
	public static final int CAMERA_REQUEST_CODE = 1;
	public static CameraHelper cameraHelper;
	
	public CameraHelper(WebView webView, String photoPath, String webCallback) {
		this.webView = webView;
		this.photoPath = photoPath;
		this.webCallback = webCallback;
	}
	
	public static void init(WebView webView, String photoPath, String webCallback){
		cameraHelper = new CameraHelper(webView, photoPath, webCallback);
	}
	
	/**
	 * Creates the photo's parent directory and passes the file URI as EXTRA_OUTPUT, so the camera
	 * app saves the full image at photoPath.
	 */
	public static Intent getOpenCameraIntent(Context context) {
		File file = new File(cameraHelper.photoPath);
		JQFileUtils.createDir(file.getParent());
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uri = Uri.fromFile(file);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		return intent;
	}

	public static WebView getWebView() {
		return cameraHelper.webView;
	}

	public static String getPhotoPath() {
		return cameraHelper.photoPath;
	}

	public static String getWebCallback() {
		return cameraHelper.webCallback;
	}
	
	
}
