/*
 * A RadioButton whose setbg builds, but does not apply, a background that switches between two
 * images loaded from file paths when the button is pressed.
 */
package com.velnevik.lightapp.common;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.RadioButton;

public class RadioBtnExt extends RadioButton {

	public RadioBtnExt(Context context) {
		super(context);
	}

	public StateListDrawable setbg(String normal, String press) {
		StateListDrawable bg = new StateListDrawable();
		BitmapDrawable normalDrawable = new BitmapDrawable(normal);
		BitmapDrawable pressedDrawable = new BitmapDrawable(press);
		// The pressed state must be added first: StateListDrawable uses the first state that
		// matches, and an enabled, pressed button also matches ENABLED_STATE_SET.
		bg.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
		bg.addState(View.ENABLED_STATE_SET, normalDrawable);
		return bg;
	}

}
