package com.velnevik.lightapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnevik.lightapp.frame.LightApplication;

/**
 * Treats a screen-off like leaving the app, so the next onResume asks for the PIN.
 */
public class LockScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            LightApplication.isToBackStage = true;
        }
    }
}
