/*
 * Shows a feed URL and asks whether to subscribe to it, and on confirmation posts a
 * SubscribeAction for that URL. The URL is passed through the fragment arguments by create() and
 * read in onCreateDialog, which also uses it as the message text.
 */
package com.solralor.dailyfeed.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.business.action.SubscribeAction;

public class ConfirmSubscribeDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String CONTENT = "content";

    private String mFeedUrl;

    public static ConfirmSubscribeDialog create(String feedUrl) {
        Bundle args = new Bundle();
        args.putString(CONTENT, feedUrl);

        ConfirmSubscribeDialog dialog = new ConfirmSubscribeDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mFeedUrl = getArguments().getString(CONTENT);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.subscribe)
                .setMessage(mFeedUrl)
                .setPositiveButton(R.string.subscribe, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Posts a null category id, unlike AddSubscriptionDialog, which passes the category it was
        // created with.
        BusHelper.post(new SubscribeAction(mFeedUrl, null));
    }
}
