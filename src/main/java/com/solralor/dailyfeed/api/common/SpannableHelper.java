/*
 * Builds Spannable text and applies styling spans that cover all of it. The styling methods change
 * the given object in place, return it, and pass null through unchanged. Calls can therefore be
 * nested on the result of getSpannable.
 */
package com.solralor.dailyfeed.api.common;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.UnderlineSpan;

public class SpannableHelper {
    public static Spannable getSpannable(String value) {
        Spannable returned = null;
        // Null or empty input gives null rather than an empty Spannable, while whitespace-only
        // text still produces one.
        if (value != null && value.length() > 0) {
            returned = Spannable.Factory.getInstance().newSpannable(value);
        }
        return returned;
    }

    public static Spannable getUnderlineSpannable(Spannable spannable) {
        if (spannable != null) {
            // The span runs from index 0 to the length, and the exclusive-exclusive flag leaves
            // text inserted later at either edge unstyled.
            spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    public static Spannable getTypeFaceSpannable(Context context, String ttf, Spannable spannable) {
        if (spannable != null) {
            spannable.setSpan(new CustomTypefaceSpan("serif", AssetsHelper.getTypeFace(context, ttf)), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
