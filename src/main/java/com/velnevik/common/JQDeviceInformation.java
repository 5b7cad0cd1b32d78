package com.velnevik.common;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * Device information used by the framework: IMEI, external storage root and screen size.
 */
public class JQDeviceInformation {
	private static Context context;

	public static void init(Context ctx) {
		context = ctx;
	}

	/**
	 * Returns "" when the id cannot be read (no init, no telephony, or no READ_PHONE_STATE).
	 */
	@SuppressWarnings({"deprecation", "MissingPermission"})
	public static String getIMEI() {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * External storage root without a trailing '/'. Read by static initialisers, so it does not
	 * depend on init.
	 */
	@SuppressWarnings("deprecation")
	public static String getSDCardPath() {
		File dir = Environment.getExternalStorageDirectory();
		return dir == null ? "" : dir.getAbsolutePath();
	}

	public static int getScreenWidth(Activity activity) {
		return getDisplayMetrics(activity).widthPixels;
	}

	public static int getScreenHeight(Activity activity) {
		return getDisplayMetrics(activity).heightPixels;
	}

	private static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}
}
