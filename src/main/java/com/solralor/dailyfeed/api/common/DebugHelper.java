/*
 * Records once whether a separate debug package is installed on the device. initialize must run
 * before isDebug reads the stored flag.
 */
package com.solralor.dailyfeed.api.common;

import android.content.Context;

public class DebugHelper {
    private static final String DEBUG_PKG_NAME = "com.solralor.debug";
    private static Boolean debug;

    public static void initialize(Context context) {
        debug = PackageHelper.isPackageInstalled(DEBUG_PKG_NAME, context);
    }

    public static boolean isDebug() {
        return debug;
    }
}
