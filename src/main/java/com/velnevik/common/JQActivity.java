/*
 * Base activity that hides the title bar and locks portrait orientation. Each instance registers
 * with JQApplication on creation and unregisters on destruction, which lets onExit and
 * onExitAndStart close or restart the app through it.
 */
package com.velnevik.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

public class JQActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		JQApplication.getInst().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		JQApplication.getInst().remove(this);
		super.onDestroy();
	}

	protected void onExit() {
		JQApplication.getInst().exit();
	}
	
	protected void onExitAndStart(){
		JQApplication.getInst().restart();
	}
}
