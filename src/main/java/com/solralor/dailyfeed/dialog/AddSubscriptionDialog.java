/*
 * Lets the user search for feeds by typing and subscribe to one of the results under the category
 * given to create(). Each text change cancels the pending search and, for non-empty text,
 * schedules a SearchFeedAction on a Timer after SEARCH_DELAY. Results come back as
 * OnSearchQueryResult events, are kept only if they match the current text, and fill a
 * FeedSearchAdapter. Clicking a result posts a SubscribeAction with the category id and dismisses.
 * The bus handler is registered from onStart to onStop, and the timer lives from onCreateDialog to
 * onDestroyView.
 */
package com.solralor.dailyfeed.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.adapter.FeedSearchAdapter;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.business.action.SearchFeedAction;
import com.solralor.dailyfeed.business.action.SubscribeAction;
import com.solralor.dailyfeed.business.event.OnSearchQueryResult;

import java.util.Timer;
import java.util.TimerTask;

public class AddSubscriptionDialog extends DialogFragment implements TextWatcher, TextView.OnEditorActionListener, AdapterView.OnItemClickListener {

    /**
     * Debounce delay in milliseconds: a search runs only after this long without further typing.
     */
    private static final long SEARCH_DELAY = 500;
    private static final String CATEGORY_ID = "category_id";

    private FeedSearchAdapter mAdapter;
    private EditText mEditText;
    private String mCategoryId;
    private Timer mSearchTimer;
    private TimerTask mSearchTimerTask;

    public static AddSubscriptionDialog create(String categoryId) {
        AddSubscriptionDialog dialog = new AddSubscriptionDialog();
        Bundle args = new Bundle();
        args.putString(CATEGORY_ID, categoryId);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Forces use of create(categoryId) rather than creating a dialog without arguments
     */
    @Deprecated
    public AddSubscriptionDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments exist only when the dialog was built through create(); with the no-argument
        // constructor getArguments() returns null and this line throws.
        mCategoryId = getArguments().getString(CATEGORY_ID);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_add_subscription, null);

        mEditText = (EditText) view.findViewById(R.id.text);
        mEditText.addTextChangedListener(this);

        mAdapter = new FeedSearchAdapter(getActivity());
        mSearchTimer = new Timer();
        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set to top of screen
        Dialog dialog = getDialog();
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.gravity = Gravity.TOP;
        dialog.getWindow().setAttributes(attributes);

        // Show the keyboard immediately
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Fragment's default onCreateView returns null, so the dialog content still comes from
        // onCreateDialog; this override only adjusts the window.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        BusHelper.register(this);
    }

    @Override
    public void onStop() {
        BusHelper.unregister(this);
        super.onStop();
    }

    /**
     * Timer.cancel also discards any search task still waiting, so no SearchFeedAction is posted
     * after the view is gone.
     */
    @Override
    public void onDestroyView() {
        // Each dialog made in onCreateDialog has its own timer thread, ended with the dialog.
        mSearchTimer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A search result was clicked
        apply(mAdapter.getItem(position).getUrl());
    }

    private void apply(String url) {
        // The category id from the arguments is sent with the URL, so the new subscription goes
        // under that category.
        BusHelper.post(new SubscribeAction(url, mCategoryId));
        dismiss();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads the whole box rather than the Editable passed in; term is final so the TimerTask
        // below captures this exact text.
        final String term = mEditText.getText().toString();

        // Cancel any scheduled task to run a search
        if (mSearchTimerTask != null) {
            // Cancelling before the empty check means clearing the box also stops a search still
            // waiting for the previous text.
            mSearchTimerTask.cancel();
        }

        if (term.isEmpty()) {
            // Clear results when search box is empty
            mAdapter.clear();
        } else {
            // There is something in the search box, delay a request for when the user is finished typing
            mAdapter.setSearchTerm(term);
            mSearchTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread, so the action is posted from off the
                    // main thread.
                    BusHelper.post(new SearchFeedAction(term));
                }
            };
            // Example with SEARCH_DELAY 500: keys typed at 0, 200 and 400 ms each cancel the
            // previous task, so only the task scheduled at 400 ms runs, at 900 ms, with the text
            // as of 400 ms.
            mSearchTimer.schedule(mSearchTimerTask, SEARCH_DELAY);
        }
    }

    /**
     * Handler for search results, registered in onStart and unregistered in onStop. Example: a
     * reply for "abc" arriving after the user typed "abcd" fails the check and is dropped, so an
     * older reply never overwrites newer results.
     */
    public void onEventMainThread(OnSearchQueryResult event) {
        // Only show results if sync with search term
        if (event.getSearchQuery().equals(mEditText.getText().toString())) {
            mAdapter.setResults(event.results);
        }
    }

    // --- Unused Interface methods --- //

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        return false;
    }
}
