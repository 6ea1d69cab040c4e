package com.solralor.dailyfeed.api.common;

import android.util.Log;

/**
 * Thin singleton over android.util.Log, so a test or tool can put another helper in its place.
 */
public class LogHelper {

    private static LogHelper instance;

    private LogHelper() {
    }

    public static LogHelper getInstance() {
        if (instance == null) {
            instance = new LogHelper();
        }
        return instance;
    }

    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    public void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
