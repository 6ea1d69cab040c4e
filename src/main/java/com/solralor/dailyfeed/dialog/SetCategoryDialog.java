/*
 * Lets the user move a feed into another category, or start creating a new one. On each start it
 * registers on the bus and posts GetCategoriesListAction; the OnCategoriesListEvent reply fills
 * the CategoryAdapter and checks the row of the feed's current category. Choosing a row posts a
 * MoveFeedAction with that category's id, while the last row opens CreateCategoryDialog for the
 * same feed.
 */
package com.solralor.dailyfeed.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.adapter.CategoryAdapter;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.entity.Feed;
import com.solralor.dailyfeed.business.action.GetCategoriesListAction;
import com.solralor.dailyfeed.business.action.MoveFeedAction;
import com.solralor.dailyfeed.business.event.OnCategoriesListEvent;

public class SetCategoryDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String FEED_ID = "feed_id";
    public static final String PARENT_ID = "parent_id";

    private String mFeedId;
    private String mParentId;
    private CategoryAdapter mAdapter;

    // --- Constructors --- //

    public SetCategoryDialog() {
        // The adapter is made in the constructor so it exists both for onCreateDialog and for
        // category events that arrive later.
        mAdapter = new CategoryAdapter();
    }

    public static SetCategoryDialog create(Feed feed) {
        Bundle args = new Bundle();
        args.putString(FEED_ID, feed.getId());
        // Only the first parent id is kept as the current category, so getParentIds() must contain
        // at least one entry.
        args.putString(PARENT_ID, feed.getParentIds().get(0));

        SetCategoryDialog dialog = new SetCategoryDialog();
        dialog.setArguments(args);
        return dialog;
    }

    // --- Lifecycle --- //

    @Override
    public void onStart() {
        super.onStart();
        BusHelper.register(this);

        Bundle args = getArguments();
        // Read before the categories request below, so mParentId is set when the reply is handled.
        mFeedId = args.getString(FEED_ID);
        mParentId = args.getString(PARENT_ID);

        // Get the categories
        BusHelper.post(new GetCategoriesListAction());
    }

    @Override
    public void onStop() {
        BusHelper.unregister(this);
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_set_category, null);
        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(mAdapter);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.set_category)
                .setAdapter(mAdapter, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    // --- Event Handlers --- //

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The last adapter position is treated as the add-category row. Example: three categories
        // plus that row give a count of 4, so which 3 opens CreateCategoryDialog and 0 to 2 move
        // the feed.
        if (which == mAdapter.getCount() - 1) {
            // Add a new category was clicked
            CreateCategoryDialog dialog = CreateCategoryDialog.create(mFeedId);
            dialog.show(getFragmentManager(), "create_category_dialog");

        } else { // Move Feed sent to action handler
            BusHelper.post(new MoveFeedAction(mFeedId, mAdapter.getItem(which).getId()));
        }
    }

    public void onEventMainThread(OnCategoriesListEvent event) {
        mAdapter.setCategories(event.getCategories());

        // Set checked on the current position
        int position = mAdapter.getPositionForId(mParentId);
        // getDialog() is the AlertDialog built in onCreateDialog; single choice mode must be set
        // before setItemChecked can show a checked row.
        AlertDialog dialog = (AlertDialog) getDialog();
        dialog.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        dialog.getListView().setItemChecked(position, true);
    }
}
