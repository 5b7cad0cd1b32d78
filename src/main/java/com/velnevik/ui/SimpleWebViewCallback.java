package com.velnevik.ui;

import android.graphics.Bitmap;

/**
 * Every callback is empty, so a subclass overrides only what it needs and the rest do nothing.
 */
public class SimpleWebViewCallback implements JQWebViewInterface{

	public void openImg(String url) {
		
	}

	public void pageStarted(String url,Bitmap favicon) {

	}

	public void loadResource(String url) {

	}

	public void pageFinished(String url) {
		
	}

	public void receivedError(int errorCode, String description,
			String failingUrl) {
		
	}

	@Override
	public void jqSkipout() {
		
	}

	@Override
	public void jqPost(String title, String data) {
		
	}

	@Override
	public void jqDownload(String filesize, String fileName) {
		
	}

	@Override
	public void jqListener(String content, String people, String c) {
		
	}

	@Override
	public void jqSelect(String name, String account) {
		
	}

	@Override
	public void jqSelectPeople(String name, String account) {
		
	}
}
