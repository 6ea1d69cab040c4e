/*
 * Forces indeterminate mode when built from layout attributes and tints its indeterminate drawable
 * with a single colour.
 */
package com.solralor.dailyfeed.api.common.smoothprogressbar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * An indeterminate progress bar drawn in a given colour.
 */
public class SmoothProgressBar extends ProgressBar {

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public void setSmoothProgressDrawableColor(int color) {
        // mutate() gives this bar its own drawable state, so the tint does not reach other bars
        // that share the same drawable.
        getIndeterminateDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
