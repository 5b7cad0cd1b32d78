package com.velnevik.lightapp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value settings of the app (login data, PIN hash, background, JS data), kept in one
 * private preferences file. Writes use commit() because some callers end the process right after.
 */
public class SharePreferencesUtils {

    private static final String PREFS_NAME = "lightapp_settings";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Whether the key is stored.
     */
    public static boolean contains(Context context, String key) {
        return getPrefs(context).contains(key);
    }

    /**
     * @return the stored text, or null when the key is absent
     */
    public static String getStringValue(Context context, String key) {
        return getPrefs(context).getString(key, null);
    }

    public static boolean getBooleanValue(Context context, String key) {
        return getPrefs(context).getBoolean(key, false);
    }

    public static int getIntValue(Context context, String key) {
        return getPrefs(context).getInt(key, 0);
    }

    /**
     * Stores the text; a null value removes the key.
     */
    public static void save(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    public static void save(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).commit();
    }

    public static void save(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).commit();
    }
}
