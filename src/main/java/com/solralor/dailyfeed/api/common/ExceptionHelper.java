/*
 * Wraps Android's Log utility to render a throwable's whole stack trace as one string.
 */
package com.solralor.dailyfeed.api.common;

import android.util.Log;

public class ExceptionHelper {
    public static String getStackTraceString(Throwable e) {
        return Log.getStackTraceString(e);
    }
}
