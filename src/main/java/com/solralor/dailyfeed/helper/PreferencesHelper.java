package com.solralor.dailyfeed.helper;

import android.content.Context;

/**
 * The app's handle on the one preference store, api.common.PreferencesHelper, whose static calls it
 * inherits.
 */
public class PreferencesHelper extends com.solralor.dailyfeed.api.common.PreferencesHelper {

    private static PreferencesHelper instance;

    private Context context;

    public static PreferencesHelper getInstance() {
        if (instance == null) {
            instance = new PreferencesHelper();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
