/*
 * Reads and writes single entries in the app's default SharedPreferences, with one overload for
 * each stored type. Each call fetches the preferences object again from the given context. Each
 * write opens its own editor and finishes it with apply, so nothing is batched across calls.
 */
package com.solralor.dailyfeed.api.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Helper class for accessing {@link SharedPreferences} entries.<br>
 */
public class PreferencesHelper {
    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getPreferences(Context context, String key, String default_value) {
        return getPreferences(context).getString(key, default_value);
    }

    public static boolean getPreferences(Context context, String key, boolean default_value) {
        return getPreferences(context).getBoolean(key, default_value);
    }

    /**
     * The overload is chosen by the static type of the default, and SharedPreferences throws
     * ClassCastException when the stored type differs. For example, a value saved with
     * setPreferences(ctx, k, 5) must be read with an int default such as 0, because passing 0L
     * selects getLong and fails.
     */
    public static int getPreferences(Context context, String key, int default_value) {
        return getPreferences(context).getInt(key, default_value);
    }

    public static long getPreferences(Context context, String key, long default_value) {
        return getPreferences(context).getLong(key, default_value);
    }

    public static float getPreferences(Context context, String key, float default_value) {
        return getPreferences(context).getFloat(key, default_value);
    }

    /**
     * apply updates the in-memory preferences at once, so a following get sees the new value. The
     * write to disk happens asynchronously and its result is not reported.
     */
    public static void setPreferences(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void setPreferences(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void setPreferences(Context context, String key, int value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setPreferences(Context context, String key, long value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void setPreferences(Context context, String key, float value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    /**
     * Removing a key that isn't present changes nothing, and later reads of that key return the
     * caller's default.
     */
    public static void removePreference(Context context, String key) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove(key);
        editor.apply();
    }
}
