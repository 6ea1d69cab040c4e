/*
 * Asks the user to confirm marking one category item as read, and posts a
 * MarkCategoryItemAsReadAction for it only when OK is pressed. The item id travels in the fragment
 * arguments, set by create() and read back in onCreateDialog, so it is available again when the
 * framework recreates the fragment.
 */
package com.solralor.dailyfeed.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.business.action.MarkCategoryItemAsReadAction;

public class ConfirmMarkReadDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String CATEGORY_ITEM_ID = "category_item_id";

    private String mCategoryItemId;

    public static ConfirmMarkReadDialog create(String categoryItemId) {
        Bundle args = new Bundle();
        args.putString(CATEGORY_ITEM_ID, categoryItemId);

        ConfirmMarkReadDialog dialog = new ConfirmMarkReadDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mCategoryItemId = getArguments().getString(CATEGORY_ITEM_ID);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.mark_all_as_read)
                .setMessage(R.string.this_action_cant_be_undone)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Only the positive button has this listener, so which needs no check; Cancel passes null and
     * just closes the dialog.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The user said yes
        BusHelper.post(new MarkCategoryItemAsReadAction(mCategoryItemId));
    }
}
