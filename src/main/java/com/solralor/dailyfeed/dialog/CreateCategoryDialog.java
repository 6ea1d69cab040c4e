/*
 * Collects a name through the text-entry dialog of EditTextDialogBase and, on accept, posts a
 * MoveFeedAction with the feed id, the typed name and true. The overrides supply the title, no
 * message and an OK button, and the feed id comes from the fragment arguments set by create().
 */
package com.solralor.dailyfeed.dialog;

import android.os.Bundle;

import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.base.EditTextDialogBase;
import com.solralor.dailyfeed.business.action.MoveFeedAction;

public class CreateCategoryDialog extends EditTextDialogBase {

    private static final String FEED_ID = "feed_id";
    private String mFeedId;

    public static CreateCategoryDialog create(String feedId) {
        Bundle args = new Bundle();
        args.putString(FEED_ID, feedId);

        CreateCategoryDialog dialog = new CreateCategoryDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Read in onCreate so the id is set before onAccept can run.
        mFeedId = args.getString(FEED_ID);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.create_category);
    }

    @Override
    protected String getMessage() {
        // No message text is supplied for this dialog.
        return null;
    }

    @Override
    protected String getPositiveButton() {
        return getString(android.R.string.ok);
    }

    @Override
    protected void onAccept() {
        String name = getText();
        BusHelper.post(new MoveFeedAction(mFeedId, name, true));
    }
}
