/*
 * Integer ARGB color utilities built on Android's Color HSV conversions. They derive a stable
 * color from text, blend two colors, adjust value or saturation, and format a color as hex.
 */
package com.solralor.dailyfeed.api.common;

import android.graphics.Color;

public class ColorHelper {
    private static final float MAX_BRIGHTNESS = 0.65f;

    public static int generateColor(String text) {
        // The same text always hashes to the same color. Forcing the top byte gives full opacity,
        // and value is then capped at 0.65, so generated colors are never brighter than that.
        int color = text.hashCode() | 0xff000000; // make sure alpha is 1
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = Math.min(MAX_BRIGHTNESS, hsv[2]);
        return Color.HSVToColor(hsv);
    }

    public static int blendColors(int color1, int color2, float ratio) {
        int a1 = Color.alpha(color1);
        int r1 = Color.red(color1);
        int g1 = Color.green(color1);
        int b1 = Color.blue(color1);
        int a2 = Color.alpha(color2);
        int r2 = Color.red(color2);
        int g2 = Color.green(color2);
        int b2 = Color.blue(color2);

        // Linear interpolation per channel: ratio 0 gives color1 and 1 gives color2, while 0.5
        // between red 0 and red 200 gives 100.
        int a = (int) (a1 + (a2 - a1) * ratio);
        int r = (int) (r1 + (r2 - r1) * ratio);
        int g = (int) (g1 + (g2 - g1) * ratio);
        int b = (int) (b1 + (b2 - b1) * ratio);

        return Color.argb(a, r, g, b);
    }

    public static int darkenColor(int color) {
        return darkenColor(color, 0.2f);
    }

    public static int darkenColor(int color, float value) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Value clamps at 0, so the default 0.2 step turns a value of 0.1 into 0, which is black.
        hsv[2] = Math.max(hsv[2] - value, 0.0f);
        return Color.HSVToColor(hsv);
    }

    public static int lightenColor(int color) {
        return lightenColor(color, 0.2f);
    }

    public static int lightenColor(int color, float value) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Lowers saturation (hsv[1]), not value, clamped at 0, which moves the color toward a gray
        // of the same brightness.
        hsv[1] = Math.max(hsv[1] - value, 0.0f);
        return Color.HSVToColor(hsv);
    }

    public static int truncateLightness(int color, float max) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Caps saturation at max; colors already below it are unchanged.
        hsv[1] = Math.min(hsv[1], max);
        return Color.HSVToColor(hsv);
    }

    public static String toHex(int color) {
        // Drops alpha, so 0xFF336699 formats as #336699.
        return String.format("#%06X", 0xFFFFFF & color);
    }

}
