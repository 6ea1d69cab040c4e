package com.solralor.dailyfeed.fragment;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.adapter.ArticleListAdapter;
import com.solralor.dailyfeed.api.common.ApiCallActionBase;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.common.OnAPICallFinishedEvent;
import com.solralor.dailyfeed.api.common.PreferencesHelper;
import com.solralor.dailyfeed.api.entity.CategoryItem;
import com.solralor.dailyfeed.api.entity.Feed;
import com.solralor.dailyfeed.base.ListFragmentBase;
import com.solralor.dailyfeed.business.action.GetCategoryItemArticlesAction;
import com.solralor.dailyfeed.business.action.GetCategoryItemContinuationAction;
import com.solralor.dailyfeed.business.event.OnCategoryItemArticlesEvent;
import com.solralor.dailyfeed.business.event.OnUnreadCountChangedEvent;
import com.solralor.dailyfeed.constant.DailyFeed;
import com.solralor.dailyfeed.dialog.ConfirmMarkReadDialog;
import com.solralor.dailyfeed.dialog.UnsubscribeDialog;
import com.solralor.dailyfeed.helper.AnalyticsHelper;

/**
 * Fragment that shows a list of articles.
 */
public class ArticleListFragment extends ListFragmentBase implements AbsListView.OnScrollListener {
	private static final String CATEGORY_ITEM_ID = "category_item_id";
	private static final String IS_STARRED_FEED = "is_starred_feed";

	private CategoryItem mCategoryItem;
	private String mCategoryItemId;
	private int mLastItem;
	private long mLastRequest;
	private ArticleListAdapter mAdapter;
	private MenuItem mUnsubscribeItem;
	private boolean mIsStarredFeed;
	private boolean mRequestApiUpdate;
	private boolean mShowRead;
	private boolean mSortOldestFirst;

	public static ArticleListFragment create(String categoryItemId, boolean isStarredFeed, String name, int color) {
		Bundle args = new Bundle();
		args.putString(CATEGORY_ITEM_ID, categoryItemId);
		args.putBoolean(IS_STARRED_FEED, isStarredFeed);
		ArticleListFragment fragment = new ArticleListFragment();
		fragment.setArguments(args);
		fragment.setName(name);
		fragment.setCategoryId(categoryItemId);
		fragment.setColor(color);
		return fragment;
	}

	/**
	 * Only use this constructor when using this class as a fragment.
	 *
	 * @deprecated Use {@link #create(String, boolean, String, int)} instead.
	 */
	@Deprecated
	public ArticleListFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		mCategoryItemId = args.getString(CATEGORY_ITEM_ID);
		mIsStarredFeed = args.getBoolean(IS_STARRED_FEED);

		mShowRead = PreferencesHelper.getPreferences(getActivity(), "show_read_articles", false);
		mSortOldestFirst = PreferencesHelper.getPreferences(getActivity(), "sort_oldest_first", false);

		mAdapter = new ArticleListAdapter(getActivity(), mCategoryItemId, getColor());
		setListAdapter(mAdapter);

		// Only a freshly created fragment forces an API fetch. After recreation from saved state,
		// onStart may serve the cached articles instead.
		mRequestApiUpdate = savedInstanceState == null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setOnScrollListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsHelper.getInstance().sendScreenView("ArticleListFragment");

		// Get the articles for this category item.
		Bundle args = getArguments();
		String categoryItemId = args.getString(CATEGORY_ITEM_ID);
		// onStart runs on every return to the foreground, so the forced API request is used once
		// and then cleared. Later starts use the cache when possible.
		BusHelper.post(new GetCategoryItemArticlesAction(categoryItemId, mShowRead, mSortOldestFirst, mRequestApiUpdate ? ApiCallActionBase.ApiCallActionType.Api : ApiCallActionBase.ApiCallActionType.CacheOrApi));
		mRequestApiUpdate = false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// View type 0 is an article row. Any other type is treated as the continuation row that
		// loads more articles.
		if (mAdapter.getItemViewType(position) == ArticleListAdapter.TYPE_ARTICLE) {
			// Article selected. Let the parent fragment show it.
			((MainFragment) getParentFragment()).onArticleSelected(this, mCategoryItem, position);
		} else {
			// Continuation item. Go fetch new items for this category.
			BusHelper.post(new GetCategoryItemContinuationAction(mCategoryItemId, mShowRead, mSortOldestFirst));
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Click on the context button if we can see it.
		View contextButton = view.findViewById(R.id.contextButton);
		if (contextButton != null && contextButton.getVisibility() == View.VISIBLE) {
			contextButton.performClick();
		}
		// Always consumes the long press, even when no context button is visible, so a normal item
		// click does not follow it.
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.article_list, menu);

		// Show the 'Unsubscribe' button if applicable.
		mUnsubscribeItem = menu.findItem(R.id.menu_unsubscribe);
		toggleUnsubscribeItem();

		// Check 'Show read articles' button according to preference.
		menu.findItem(R.id.menu_show_read_articles).setChecked(mShowRead);

		// Check 'Sort oldest first' according to preference.
		menu.findItem(R.id.menu_sort_order).setChecked(mSortOldestFirst);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Skip if this menu item is not visible.
		if (!isMenuVisible()) {
			return false;
		}

		switch (item.getItemId()) {
			case R.id.menu_mark_all_read:
				if (mCategoryItem != null) {
					ConfirmMarkReadDialog.create(mCategoryItem.getId()).show(getFragmentManager(), null);
				}
				return true;
			case R.id.menu_refresh:
				refreshList();
				return false;
			case R.id.menu_show_read_articles:
				// The new state is the opposite of the current check mark. It is saved under the
				// same key that ArticlePagerFragment reads, so both screens filter alike.
				mShowRead = !item.isChecked();
				item.setChecked(mShowRead);
				PreferencesHelper.setPreferences(getActivity(), "show_read_articles", mShowRead);
				refreshList();
				break;
			case R.id.menu_sort_order:
				mSortOldestFirst = !item.isChecked();
				item.setChecked(mSortOldestFirst);
				PreferencesHelper.setPreferences(getActivity(), "sort_oldest_first", mSortOldestFirst);
				refreshList();
				break;
			case R.id.menu_unsubscribe:
				if (mCategoryItem != null) {
					UnsubscribeDialog unsubscribeDialog = UnsubscribeDialog.create((Feed) mCategoryItem);
					unsubscribeDialog.show(getFragmentManager(), "unsubscribe_dialog");
				}
				return true;
		}
		return false;
	}

	@Override
	public int getUnreadCount() {
		// Return the amount of unread articles in this category.
		return mCategoryItem == null ? -1 : mCategoryItem.getUnreadCount();
	}

	@Override
	protected void refreshList() {
		// Actually refresh the category items.
		setIsLoading(true);
		// Cleared so that getUnreadCount returns -1 and the mark-read and unsubscribe actions do
		// nothing until the new result arrives.
		mCategoryItem = null;
		mAdapter.clear();
		BusHelper.post(new GetCategoryItemArticlesAction(mCategoryItemId, mShowRead, mSortOldestFirst, true, ApiCallActionBase.ApiCallActionType.Api));
	}

	public void setListPosition(int position) {
		// Scroll to the given position.
		getListView().smoothScrollToPosition(position);
	}

	/**
	 * Load more items if we scroll to the (almost) bottom and a continuation is available.
	 */
	private void loadMoreItems() {
		// Throttled to at most one request per 1000 ms, and skipped while any API call is running.
		// With 50 rows, the request fires once mLastItem reaches 40.
		if (mCategoryItem != null && mCategoryItem.getContinuation() != null && SystemClock.elapsedRealtime() - mLastRequest > 1000 && !BusHelper.hasAPICall() && mLastItem >= mAdapter.getCount() - DailyFeed.DISTANCE_TO_GET_MORE_ARTICLES) {
			mLastRequest = SystemClock.elapsedRealtime();
			BusHelper.post(new GetCategoryItemContinuationAction(mCategoryItemId, mShowRead, mSortOldestFirst));
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Show the 'Unsubscribe' button based on the {@link CategoryItem.Type} and {@link #mIsStarredFeed}.
	 * Only show the 'Unsubscribe' button for feeds, and not for the starred feed.
	 */
	private void toggleUnsubscribeItem() {
		// Called both when the menu is created and when articles arrive, since either can happen
		// first. The item is shown only once both exist.
		if (mCategoryItem != null && mUnsubscribeItem != null && (mCategoryItem.getType() == CategoryItem.Type.Feed) && !mIsStarredFeed) {
			mUnsubscribeItem.setVisible(true);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Unused
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Load more items, if needed.
		mLastItem = firstVisibleItem + visibleItemCount;
		loadMoreItems();
	}

	/*
	 * EVENT BUS
	 */

	/**
	 * Event is called when the articles for a categoryItem have been fetched.
	 *
	 * @param onCategoryItemArticlesEvent the event object
	 */
	public void onEventMainThread(OnCategoryItemArticlesEvent onCategoryItemArticlesEvent) {
		// Set the articles for the specified category item id.
		if (onCategoryItemArticlesEvent.getCategoryItemId().equals(mCategoryItemId)) {
			mCategoryItem = onCategoryItemArticlesEvent.getCategoryItem();
			boolean isFeed = mCategoryItem.getType() == CategoryItem.Type.Feed;
			setIsLoading(false);
			mAdapter.setArticles(onCategoryItemArticlesEvent.getArticles(), mCategoryItem.getContinuation() != null, !isFeed);
			toggleUnsubscribeItem();
		}
	}

	/**
	 * Event is called when the unread count of a categoryItem changed.
	 *
	 * @param onUnreadCountChangedEvent the event object.
	 */
	public void onEventMainThread(OnUnreadCountChangedEvent onUnreadCountChangedEvent) {
		// Unread count changed for this category item. Update the views.
		if (onUnreadCountChangedEvent.getCategoryItemId().equals(mCategoryItemId)) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Event is called when a API action finished.
	 *
	 * @param onAPICallFinishedEvent the event object.
	 */
	public void onEventMainThread(OnAPICallFinishedEvent onAPICallFinishedEvent) {
		// Update the list views.
		mAdapter.notifyDataSetChanged();
	}
}
