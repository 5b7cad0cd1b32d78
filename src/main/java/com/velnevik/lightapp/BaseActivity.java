/*
 * Base screen that asks for the PIN again after the app comes back from the background. onStop
 * sets LightApplication.isToBackStage once the app is no longer in the foreground. onResume then
 * opens PinLoginActivity if that flag is set and activities are on the stack.
 */
package com.velnevik.lightapp;

import android.app.Activity;
import android.content.Intent;

import com.velnevik.lightapp.frame.LightApplication;
import com.velnevik.lightapp.util.AppUtils;

public class BaseActivity extends Activity {

	@Override
	protected void onStop() {
		super.onStop();
		if (!AppUtils.isAppOnForeground(BaseActivity.this)) {
			LightApplication.isToBackStage = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (LightApplication.isToBackStage && LightApplication.getInst().activityStacks.size() > 0) {
			startActivity(new Intent(this, PinLoginActivity.class));
		}else {
			LightApplication.isToBackStage = false;
		}
	}
}
