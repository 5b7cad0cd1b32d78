package com.velnevik.lightapp.frame;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.velnevik.lightapp.PinLoginActivity;
import com.velnevik.lightapp.util.AppUtils;
import com.velnevik.lightapp.util.SharePreferencesUtils;

/**
 * Every screen registers with LightApplication on create and unregisters on destroy, so the
 * application's lists hold only activities that have not been destroyed.
 */
public class LightAppActivity extends FragmentActivity {


    private String mPINCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LightApplication.getInst().addActivity(this);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onDestroy() {
        LightApplication.getInst().remove(this);
        super.onDestroy();
    }

    protected void onExit() {
        LightApplication.getInst().exit();
    }

    protected void onExitAndStart() {
        LightApplication.getInst().restart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 当前应用不可见时标记为进入后台
        if (!AppUtils.isAppOnForeground(this)) {
            // Only raised here; onPostResume and other code lower it.
            LightApplication.isToBackStage = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // read after the page's own onResume, which lowers the flag for a direct login; a PIN that a page sets guards that page too
        this.mPINCode = SharePreferencesUtils.getStringValue(this, "pinPassword");
        if (LightApplication.isToBackStage && mPINCode != null) {
            startActivity(new Intent(this, PinLoginActivity.class));
        } else {
            LightApplication.isToBackStage = false;
        }
    }


}
