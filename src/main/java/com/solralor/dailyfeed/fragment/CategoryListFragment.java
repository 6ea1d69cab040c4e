/*
 * Shows one category's contents as a list. On each start the fragment posts a GetCategoryAction on
 * the bus, and OnCategoryEvent replies for this fragment's category id are passed into the
 * CategoryItemAdapter. Unread-count, rename and unsubscribe events only redraw the rows the
 * adapter already holds. Row clicks are forwarded to the parent MainFragment. The "show read"
 * preference is pushed into FeedManager before each fetch that depends on it, both on start and
 * from the menu toggle.
 */
package com.solralor.dailyfeed.fragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.adapter.CategoryItemAdapter;
import com.solralor.dailyfeed.api.common.ApiCallActionBase.ApiCallActionType;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.common.PreferencesHelper;
import com.solralor.dailyfeed.api.entity.Category;
import com.solralor.dailyfeed.base.ListFragmentBase;
import com.solralor.dailyfeed.business.action.GetCategoryAction;
import com.solralor.dailyfeed.business.event.OnCategoryEvent;
import com.solralor.dailyfeed.business.event.OnCategoryItemRenamedEvent;
import com.solralor.dailyfeed.business.event.OnUnreadCountChangedEvent;
import com.solralor.dailyfeed.business.event.OnUnsubscribedEvent;
import com.solralor.dailyfeed.business.manager.FeedManager;
import com.solralor.dailyfeed.dialog.AddSubscriptionDialog;
import com.solralor.dailyfeed.dialog.ConfirmMarkReadDialog;
import com.solralor.dailyfeed.helper.AnalyticsHelper;

public class CategoryListFragment extends ListFragmentBase {
	private static final String CATEGORY_ID = "category_id";
	private static final String STARRED_CATEGORY_ID = "starred_category_id";
	private static final String REQUEST_UPDATE = "request_update";

	private String mCategoryId;
	private String mStarredCategoryId;
	private boolean mRequestApiUpdate;
	private CategoryItemAdapter mAdapter;

	public static CategoryListFragment create(String categoryId, String starredCategoryId, String categoryName, int categoryColor) {
		Bundle args = new Bundle();
		args.putString(CATEGORY_ID, categoryId);
		args.putString(STARRED_CATEGORY_ID, starredCategoryId);
		// The flag is true only when a starred category id is given, which makes the first onStart
		// fetch use Both instead of CacheOrApi.
		args.putBoolean(REQUEST_UPDATE, starredCategoryId != null);

		CategoryListFragment fragment = new CategoryListFragment();
		fragment.setArguments(args);
		fragment.setName(categoryName);
		fragment.setCategoryId(categoryId);
		fragment.setColor(categoryColor);
		return fragment;
	}

	public static CategoryListFragment create(String categoryId, String categoryName, int categoryColor) {
		return create(categoryId, null, categoryName, categoryColor);
	}

	/**
	 * Fragments need a public no-argument constructor so the system can re-create them; build
	 * instances through create so the arguments bundle exists.
	 */
	@Deprecated
	public CategoryListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This assumes the arguments bundle is present; an instance built with the bare
		// constructor would fail here with a null bundle.
		Bundle arguments = getArguments();
		mCategoryId = arguments.getString(CATEGORY_ID);
		mStarredCategoryId = arguments.getString(STARRED_CATEGORY_ID);
		mRequestApiUpdate = arguments.getBoolean(REQUEST_UPDATE);
		mAdapter = new CategoryItemAdapter(this, getColor());
		// The starred row is added only when a starred id was given, and it takes the fragment's
		// color.
		if (mStarredCategoryId != null) {
			Category category = new Category(mStarredCategoryId, getString(R.string.starred_articles), 0, getColor());
			mAdapter.setStarredCategory(category);
		}
		setListAdapter(mAdapter);
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsHelper.getInstance().sendScreenView("CategoryListFragment");
		// The preference defaults to true when it has never been saved.
		boolean showRead = PreferencesHelper.getPreferences(getActivity(), "show_read_category_items", true);
		// The flag is set before the action is posted so that this fetch sees the current setting.
		FeedManager.getInstance().setIncludeReadCategories(showRead);
		// For example, a fragment created with a starred id asks for Both on its first start;
		// clearing the flag below means every later start uses CacheOrApi.
		ApiCallActionType type = mRequestApiUpdate ? ApiCallActionType.Both : ApiCallActionType.CacheOrApi;
		GetCategoryAction action = new GetCategoryAction(mCategoryId, type);
		BusHelper.post(action);
		mRequestApiUpdate = false;
	}

	public void onEventMainThread(OnCategoryEvent e) {
		// Events for any other category id are ignored, and a matching event also ends the loading
		// state.
		if (e.getCategoryId().equals(mCategoryId)) {
			setIsLoading(false);
			mAdapter.setCategory(e.getCategory(), e.getItems());
		}
	}

	/**
	 * The adapter already holds the data, so these events only redraw the rows and do not fetch
	 * again.
	 */
	public void onEventMainThread(OnUnreadCountChangedEvent e) {
		mAdapter.notifyDataSetChanged();
	}

	public void onEventMainThread(OnCategoryItemRenamedEvent e) {
		mAdapter.notifyDataSetChanged();
	}

	public void onEventMainThread(OnUnsubscribedEvent e) {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cast assumes the parent fragment is a MainFragment; with any other parent it throws
		// ClassCastException, and with no parent the calls below fail.
		MainFragment mainFragment = ((MainFragment) getParentFragment());

		// All-articles, starred and feed rows open a feed in this fragment's color, while category
		// rows drill into that category. Any other view type does nothing.
		int type = mAdapter.getItemViewType(position);
		if (type == CategoryItemAdapter.TYPE_ALL_ARTICLES) {
			mainFragment.onFeedSelected(this, mAdapter.getItem(position), getColor());
		}
		if (type == CategoryItemAdapter.TYPE_STARRED_ARTICLES) {
			mainFragment.onFeedSelected(this, mAdapter.getItem(position), getColor());
		}

		if (type == CategoryItemAdapter.TYPE_CATEGORY) {
			mainFragment.onCategorySelected(this, (Category) mAdapter.getItem(position));
		}

		if (type == CategoryItemAdapter.TYPE_FEED) {
			mainFragment.onFeedSelected(this, mAdapter.getItem(position), getColor());
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A long press reuses the row's context button when it is shown. Returning true consumes
		// the press even when there is no button, so no click follows.
		View contextButton = view.findViewById(R.id.contextButton);
		if (contextButton != null) {
			if (contextButton.getVisibility() == View.VISIBLE) {
				contextButton.performClick();
			}
		}
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.category_list, menu);
		boolean showRead = PreferencesHelper.getPreferences(getActivity(), "show_read_category_items", true);
		menu.findItem(R.id.menu_show_read_subscriptions).setChecked(showRead);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When this fragment's menu is not visible it returns false, leaving the item to other
		// handlers.
		if (!isMenuVisible()) {
			return false;
		}
		switch (item.getItemId()) {
			case R.id.menu_add_subscription:
				AddSubscriptionDialog dialog = AddSubscriptionDialog.create(mCategoryId);
				dialog.show(getFragmentManager(), "add_subscription_dialog");
				return true;
			case R.id.menu_mark_all_read:
			    ConfirmMarkReadDialog.create(mCategoryId).show(getFragmentManager(), null);
				break;
			case R.id.menu_refresh:
				refreshList();
				break;
			case R.id.menu_show_read_subscriptions:
				// For example, if the item was checked, showRead becomes false. FeedManager is
				// updated before the CacheOrApi refetch, and the value is saved so that onStart
				// and onCreateOptionsMenu start from it.
				boolean showRead = !item.isChecked();
				item.setChecked(showRead);
				FeedManager.getInstance().setIncludeReadCategories(showRead);
				BusHelper.post(new GetCategoryAction(mCategoryId, ApiCallActionType.CacheOrApi));
				PreferencesHelper.setPreferences(getActivity(), "show_read_category_items", showRead);
				break;
		}

		return false;
	}

	@Override
	protected void refreshList() {
		// A manual refresh always goes to the Api rather than the cache.
		GetCategoryAction action = new GetCategoryAction(mCategoryId, true, ApiCallActionType.Api);
		BusHelper.post(action);
		AnalyticsHelper.getInstance().pressedRefresh();
	}

	@Override
	public int getUnreadCount() {
		// It returns -1 until the adapter exists and a category has been loaded.
		if (mAdapter == null || mAdapter.getCategory() == null) {
			return -1;
		}
		return mAdapter.getCategory().getUnreadCount();
	}
}
