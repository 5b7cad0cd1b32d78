/*
 * Static device-state checks: network and screen height delegate to JQUtils and
 * JQDeviceInformation, and the storage check compares the external storage state with
 * MEDIA_MOUNTED.
 */
package com.velnevik.util;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.velnevik.common.JQDeviceInformation;

/**
 * Device state helpers.
 */
public class DeviceUtils {

    public static boolean isNetworkConnected(Context context) {
        return JQUtils.isNetworkAvailable(context);
    }

    /**
     * Whether external storage is mounted read/write.
     */
    public static boolean checkSDCard() {
        // Read-only mounting is a different state string (MEDIA_MOUNTED_READ_ONLY), so it gives
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Screen height in px.
     */
    public static int getScreenHeight(Activity activity) {
        return JQDeviceInformation.getScreenHeight(activity);
    }
}
