package com.solralor.dailyfeed.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The layout that holds a pane's content. It keeps the pane type it is given.
 */
public class Pane extends FrameLayout {

    private int mPaneType;

    public Pane(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPaneType(int paneType) {
        mPaneType = paneType;
    }
}
