/*
 * Shows a plain message with a given title and text and a single close button. Both strings are
 * stored in the fragment arguments by create() and read back when the dialog is built, so they
 * survive fragment recreation.
 */
package com.solralor.dailyfeed.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.solralor.dailyfeed.R;

public class MessageDialog extends DialogFragment {

    private static final String TITLE = "title";
    private static final String CONTENT = "content";

    public static MessageDialog create(String title, String content) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(CONTENT, content);

        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString(TITLE);
        String content = args.getString(CONTENT);

        // A null listener means the close button only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(R.string.close, null)
                .create();
    }
}
