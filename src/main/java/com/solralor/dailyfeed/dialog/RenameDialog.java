/*
 * Renames either a category or a feed through the text-entry dialog of EditTextDialogBase, posting
 * a RenameCategoryItemAction with the chosen item's id and the typed name. The two create()
 * overloads store different id keys, and onCreate tells them apart by which key is present. The
 * current name becomes the message and part of the title.
 */
package com.solralor.dailyfeed.dialog;

import android.os.Bundle;

import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.entity.Category;
import com.solralor.dailyfeed.api.entity.Feed;
import com.solralor.dailyfeed.base.EditTextDialogBase;
import com.solralor.dailyfeed.business.action.RenameCategoryItemAction;

public class RenameDialog extends EditTextDialogBase {

    private static final String CATEGORY_ID = "category_id";
    private static final String FEED_ID = "feed_id";
    private static final String NAME = "name";

    private String mCategoryId;
    private String mFeedId;
    private String mTitle;
    private String mPositiveButton;
    private String mMessage;

    public static RenameDialog create(Category category) {
        Bundle args = new Bundle();
        args.putString(CATEGORY_ID, category.getId());
        args.putString(NAME, category.getName());

        RenameDialog dialog = new RenameDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public static RenameDialog create(Feed feed) {
        Bundle args = new Bundle();
        args.putString(FEED_ID, feed.getId());
        args.putString(NAME, feed.getName());

        RenameDialog dialog = new RenameDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // A category was given only when CATEGORY_ID is present; otherwise the feed branch is
        // taken and mCategoryId stays null, which onAccept relies on to choose the id.
        if (args.containsKey(CATEGORY_ID)) {
            mCategoryId = args.getString(CATEGORY_ID);
            mMessage = args.getString(NAME);
        } else {
            mFeedId = args.getString(FEED_ID);
            mMessage = args.getString(NAME);
        }

        // Example: for an item named News the title is the rename string, a space, then News.
        mTitle = getString(R.string.rename) + " " + mMessage;
        mPositiveButton = getString(R.string.rename);
    }

    @Override
    protected String getTitle() {
        return mTitle;
    }

    @Override
    protected String getMessage() {
        return mMessage;
    }

    @Override
    protected String getPositiveButton() {
        return mPositiveButton;
    }

    @Override
    protected void onAccept() {
        String newName = getText();
        // Both branches post the same action type; only the id differs.
        if (mCategoryId != null) {
            BusHelper.post(new RenameCategoryItemAction(mCategoryId, newName));
        } else {
            BusHelper.post(new RenameCategoryItemAction(mFeedId, newName));
        }
    }
}
