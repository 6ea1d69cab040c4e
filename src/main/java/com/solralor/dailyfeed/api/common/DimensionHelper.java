package com.solralor.dailyfeed.api.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Helper class for converting between density independent pixels and pixels.<br>
 */
public class DimensionHelper {

    /**
     * Uses the physical xdpi or ydpi rather than the density bucket; 160 dpi is the baseline where
     * 1 dp equals 1 px. With ydpi 320, 10 dp gives 20 px.
     */
    public static int dpToPx(Context context, int dip, boolean useXdpi) {
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        float naturalDpi = useXdpi ? metrics.xdpi : metrics.ydpi;
        return Math.round(dip * (naturalDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Converts density independent pixel into pixel.
     *
     * @param context {@link Context} used to read the display metrics.
     * @param dpValue density independent pixel.
     * @return pixel
     */
    public static int dpToPx(Context context, int dpValue) {
        // The density scale factor is the bucketed value, so 10 dp at density 1.5 gives 15 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dpValue * scale);
    }

    public static int pxToDp(Context context, int pxValue, boolean useXdpi) {
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        float naturalDpi = useXdpi ? metrics.xdpi : metrics.ydpi;
        return Math.round(pxValue / (naturalDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Converts pixel into density independent pixel.
     *
     * @param pxValue pixel.
     * @return density independent pixel.
     */
    public static int pxToDp(Context context, int pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounding happens both ways, so a round trip can drift: at density 1.5, 1 px gives 1 dp,
        // which gives 2 px.
        return Math.round(pxValue / scale);
    }
}
