/*
 * Static Android helpers that report the app's version name and package name, whether an activity
 * currently has focus, and whether a QWERTY hardware keyboard is present.
 */
package com.solralor.dailyfeed.api.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

public class AppHelper {
    private final static String TAG = "AppHelper";
    private static LogHelper logHelper = LogHelper.getInstance();

    public static void setLogHelper(LogHelper helper) {
        logHelper = helper;
    }

    /**
     * Returns an empty string when the package lookup fails, after logging through the replaceable
     * logHelper.
     */
    public static String getAppVersion(Context context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logHelper.error(TAG, "getAppVersion", e);
        }
        return version;
    }

    public static String getAppPackage(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    /**
     * Relies on window focus, so a null activity, or one covered by a dialog or another window,
     * counts as not running.
     */
    public static boolean isRunning(Activity activity) {
        return activity != null && activity.hasWindowFocus();
    }

    /**
     * Only a QWERTY keyboard counts; every other keyboard configuration returns false.
     */
    public static boolean isHardwareKeyboardAvailable(Context context) {
        return context.getResources().getConfiguration().keyboard
                == Configuration.KEYBOARD_QWERTY;
    }
}
