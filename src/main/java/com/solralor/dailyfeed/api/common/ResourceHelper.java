/*
 * Looks up a string resource by its id through the given context's resources.
 */
package com.solralor.dailyfeed.api.common;

import android.content.Context;

public class ResourceHelper {

    public static String getText(Context context, int resId) {
        return context.getResources().getString(resId);
    }
}
