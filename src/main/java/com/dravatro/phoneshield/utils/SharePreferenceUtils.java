/*
 * Thin typed wrappers over one private SharedPreferences file: each getter returns the stored
 * value, or the given default when the key is absent, and each setter writes a single key with
 * apply.
 */
package com.dravatro.phoneshield.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All settings and states of the app live in one preferences file, under the keys in Constants.
 */
public class SharePreferenceUtils {
    private static final String PREFERENCES_NAME = "phone_shield";

    /**
     * Looked up on every call; Android caches the instance per file name, so all callers share the
     * same in-memory values.
     */
    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return get(context).getInt(key, defaultValue);
    }

    /**
     * apply updates memory at once and writes to disk in the background, so a read right after a
     * put sees the new value.
     */
    public static void putInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return get(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return get(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        return get(context).getFloat(key, defaultValue);
    }

    public static void putFloat(Context context, String key, float value) {
        get(context).edit().putFloat(key, value).apply();
    }
}
