/*
 * Asks whether to unsubscribe from a feed, showing its name, and posts an UnsubscribeAction with
 * the feed id when the unsubscribe button is pressed. create() stores both id and name in the
 * fragment arguments; onCreateDialog reads them back, keeping the id for the click and using the
 * name only as the message text.
 */
package com.solralor.dailyfeed.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.entity.Feed;
import com.solralor.dailyfeed.business.action.UnsubscribeAction;

public class UnsubscribeDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String FEED_ID = "feed_id";
    private static final String NAME = "name";

    private String mFeedId;

    public static UnsubscribeDialog create(Feed feed) {
        Bundle args = new Bundle();
        args.putString(FEED_ID, feed.getId());
        args.putString(NAME, feed.getName());

        UnsubscribeDialog dialog = new UnsubscribeDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        mFeedId = args.getString(FEED_ID);
        String name = args.getString(NAME);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.unsubscribe)
                .setMessage(name)
                .setPositiveButton(R.string.unsubscribe, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Only the positive button has this listener, so any call here means the user confirmed;
        // Cancel only closes the dialog.
        BusHelper.post(new UnsubscribeAction(mFeedId));
    }
}
