package com.solralor.dailyfeed.api.common;

import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

/**
 * This class allows the anchor view's background to be changed when the popup menu shows/hides
 */
public class ContextPopupMenu extends PopupMenu implements PopupMenu.OnDismissListener {

    private View mAnchorView;

    public ContextPopupMenu(Context context, View anchor, int menuRes) {
        super(context, anchor);
        mAnchorView = anchor;
        getMenuInflater().inflate(menuRes, getMenu());
        // The menu listens to its own dismissal so it can clear the anchor's selected state.
        setOnDismissListener(this);
    }

    @Override
    public void show() {
        // The anchor is marked selected before showing, so it stays highlighted while the menu is
        // open.
        mAnchorView.setSelected(true);
        super.show();
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        mAnchorView.setSelected(false);
    }
}
