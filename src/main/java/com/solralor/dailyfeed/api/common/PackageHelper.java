package com.solralor.dailyfeed.api.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageHelper {
    /**
     * Utility function to check if a package (= installed app) exists on the client device.<br>
     *
     * @param packagename package name to check.
     * @param context     {@link Context} to pass.
     * @return true if package is installed or false if not.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        try {
            // Only existence matters here: the returned info is discarded, and
            // NameNotFoundException means the package is not installed.
            context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
}
