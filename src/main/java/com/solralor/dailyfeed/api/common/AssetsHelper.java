/*
 * Loads typefaces from assets once per name into a static cache, and applies a typeface across a
 * view tree.
 */
package com.solralor.dailyfeed.api.common;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class AssetsHelper {
    private static Map<String, Typeface> mFonts = new HashMap<>();

    /**
     * The cache lives for the process and is keyed by asset path, so repeat calls with the same
     * name return the same Typeface instance.
     */
    public static Typeface getTypeFace(Context context, String name) {
        if (!mFonts.containsKey(name)) {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), name);
            mFonts.put(name, typeface);
        }
        return mFonts.get(name);
    }

    /**
     * Recurses through ViewGroups and sets the typeface on every TextView, subclasses included;
     * other leaf views are left alone.
     */
    public static void setFont(View view, Typeface typeFont) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                setFont(child, typeFont);
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeFont);
        }
    }
}
